/*
 * Sends chat messages to the Anthropic Messages API and returns the reply text. The request body
 * is built from the messages and optional sampling parameters, then posted with a new HTTP client
 * on each call. The text blocks of the response are joined into one string, and transport or
 * parsing failures are rethrown wrapped in a RuntimeException.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrovo.mark.sdk.mark.model.ChatMessage;
import com.zenrovo.mark.sdk.mark.service.LLMClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Claude客户端实现（Messages API）
 */
public class ClaudeClient implements LLMClient {

    private static final String API_VERSION = "2023-06-01";

    private final String apiKey;
    private final String baseUrl;
    private final String model;
    private final Map<String, Object> params;
    private final Gson gson = new Gson();

    public ClaudeClient(String apiKey, String endpoint, String model, Map<String, Object> params) {
        this.apiKey = apiKey;
        // A null or empty endpoint falls back to the public host; the endpoint should be the host
        // root without a trailing slash, since /v1/messages is appended directly.
        this.baseUrl = endpoint != null && !endpoint.isEmpty() ? endpoint : "https://api.anthropic.com";
        this.model = model != null ? model : "claude-3-5-sonnet-20241022";
        // Parameter values are cast to Number when the body is built, so a non-numeric value
        // throws ClassCastException there, outside the try, and is not wrapped.
        this.params = params != null ? params : new HashMap<>();
    }

    @Override
    public String generateText(String prompt) {
        return chat(Collections.singletonList(new ChatMessage("user", prompt)));
    }

    @Override
    public String chat(List<ChatMessage> messages) {
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("model", model);
        // max_tokens 为 Messages API 必填
        requestBody.addProperty("max_tokens", params.containsKey("max_tokens") ? ((Number) params.get("max_tokens")).intValue() : 2048);
        JsonArray messagesArray = new JsonArray();
        for (ChatMessage message : messages) {
            // System messages become the top-level system field instead of array entries; with
            // several, each one replaces the last, so only the final one is sent.
            if ("system".equals(message.getRole())) {
                requestBody.addProperty("system", message.getContent());
                continue;
            }
            JsonObject messageObj = new JsonObject();
            messageObj.addProperty("role", message.getRole());
            messageObj.addProperty("content", message.getContent());
            messagesArray.add(messageObj);
        }
        requestBody.add("messages", messagesArray);
        if (params.containsKey("temperature")) {
            requestBody.addProperty("temperature", ((Number) params.get("temperature")).doubleValue());
        }
        if (params.containsKey("top_p")) {
            requestBody.addProperty("top_p", ((Number) params.get("top_p")).doubleValue());
        }
        if (params.containsKey("top_k")) {
            requestBody.addProperty("top_k", ((Number) params.get("top_k")).intValue());
        }

        // Try-with-resources closes both the client and the response on every path.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(baseUrl + "/v1/messages");
            httpPost.setHeader("x-api-key", apiKey);
            httpPost.setHeader("anthropic-version", API_VERSION);
            httpPost.setEntity(new StringEntity(gson.toJson(requestBody), ContentType.APPLICATION_JSON));

            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                HttpEntity entity = response.getEntity();
                // The status code is not inspected; a body without a content array makes the loop
                // throw, and the catch below wraps that.
                if (entity != null) {
                    JsonObject responseJson = gson.fromJson(EntityUtils.toString(entity), JsonObject.class);
                    StringBuilder text = new StringBuilder();
                    // Only blocks typed text are kept, in order, so text "Hi " followed by text
                    // "there" returns "Hi there".
                    for (JsonElement block : responseJson.getAsJsonArray("content")) {
                        JsonObject blockObj = block.getAsJsonObject();
                        if ("text".equals(blockObj.get("type").getAsString())) {
                            text.append(blockObj.get("text").getAsString());
                        }
                    }
                    return text.toString();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Claude API call failed", e);
        }
        // Reached only when the response has no entity.
        return null;
    }
}
