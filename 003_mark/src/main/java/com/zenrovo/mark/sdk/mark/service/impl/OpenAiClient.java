/*
 * Sends a single prompt or a message list to an OpenAI-style chat completions endpoint and returns
 * the first choice's message content. Both public methods build a JSON body with the model and
 * messages and add optional sampling fields from params through applyParams. They post it with a
 * bearer Authorization header to baseUrl plus /chat/completions and read
 * choices[0].message.content. Failures while sending or parsing are rethrown as RuntimeException
 * with the cause attached, and a response without an entity yields null.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrovo.mark.sdk.mark.model.ChatMessage;
import com.zenrovo.mark.sdk.mark.service.LLMClient;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpenAI客户端实现
 */
public class OpenAiClient implements LLMClient {

    private static final Logger log = LoggerFactory.getLogger(OpenAiClient.class);

    /**
     * Sent as "Bearer " + apiKey on every request; a null key is concatenated as the text "null".
     */
    private final String apiKey;
    private final String baseUrl;
    private final String model;
    private final Map<String, Object> params;
    private final Gson gson;

    public OpenAiClient(String apiKey, String baseUrl, String model, Map<String, Object> params) {
        this.gson = new Gson();
        this.apiKey = apiKey;
        // Null or empty falls back to the public endpoint; "/chat/completions" is appended
        // directly, so no trailing slash is expected.
        this.baseUrl = baseUrl != null && !baseUrl.isEmpty() ? baseUrl : "https://api.openai.com/v1";
        // Only null is replaced by the default; an empty string is kept and sent as is.
        this.model = model != null ? model : "gpt-4";
        this.params = params != null ? params : new HashMap<>();
    }

    @Override
    public String generateText(String prompt) {
        // The prompt becomes a one-element messages array with role user, so the request has the
        // same shape as chat with a single message.
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("model", model);
        requestBody.add("messages", createMessagesArray(prompt));

        // 可选参数
        applyParams(requestBody);

        // 发送请求
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(baseUrl + "/chat/completions");
            httpPost.setHeader("Authorization", "Bearer " + apiKey);
            httpPost.setHeader("Content-Type", "application/json");

            httpPost.setEntity(new StringEntity(gson.toJson(requestBody), ContentType.APPLICATION_JSON));

            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    String responseStr = EntityUtils.toString(entity);
                    JsonObject responseJson = gson.fromJson(responseStr, JsonObject.class);
                    // Only the first choice is read. A body with no choices array, such as an
                    // error object, or an empty array throws here, and the catch below wraps it.
                    return responseJson
                            .getAsJsonArray("choices")
                            .get(0)
                            .getAsJsonObject()
                            .getAsJsonObject("message")
                            .get("content")
                            .getAsString();
                }
            }
        } catch (Exception e) {
            // The wrapper message omits the cause's text, which is available only through
            // getCause.
            throw new RuntimeException("OpenAI API call failed", e);
        }

        return null;
    }

    @Override
    public String chat(List<ChatMessage> messages) {
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("model", model);

        // 添加消息
        JsonArray messagesArray = new JsonArray();
        // A null list throws NullPointerException before the try block, so it escapes unwrapped.
        for (ChatMessage message : messages) {
            JsonObject messageObj = new JsonObject();
            messageObj.addProperty("role", message.getRole());
            messageObj.addProperty("content", message.getContent());
            messagesArray.add(messageObj);
        }
        requestBody.add("messages", messagesArray);

        // 添加其他参数
        applyParams(requestBody);

        // 发送请求
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(baseUrl + "/chat/completions");
            httpPost.setHeader("Authorization", "Bearer " + apiKey);
            httpPost.setHeader("Content-Type", "application/json");

            httpPost.setEntity(new StringEntity(gson.toJson(requestBody), ContentType.APPLICATION_JSON));

            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    String responseStr = EntityUtils.toString(entity);
                    JsonObject responseJson = gson.fromJson(responseStr, JsonObject.class);
                    return responseJson
                            .getAsJsonArray("choices")
                            .get(0)
                            .getAsJsonObject()
                            .getAsJsonObject("message")
                            .get("content")
                            .getAsString();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("OpenAI chat API call failed", e);
        }

        return null;
    }

    private JsonArray createMessagesArray(String prompt) {
        JsonArray messages = new JsonArray();
        JsonObject message = new JsonObject();
        message.addProperty("role", "user");
        message.addProperty("content", prompt);
        messages.add(message);
        return messages;
    }

    private void applyParams(JsonObject requestBody) {
        // Absent keys are omitted from the body, with no defaults. Each numeric value must be a
        // Number, so a String such as "0.5" throws ClassCastException.
        if (params.containsKey("temperature")) {
            requestBody.addProperty("temperature", ((Number) params.get("temperature")).doubleValue());
        }
        if (params.containsKey("max_tokens")) {
            // intValue truncates, so 512.9 is sent as 512.
            requestBody.addProperty("max_tokens", ((Number) params.get("max_tokens")).intValue());
        }
        if (params.containsKey("top_p")) {
            requestBody.addProperty("top_p", ((Number) params.get("top_p")).doubleValue());
        }
        if (params.containsKey("frequency_penalty")) {
            requestBody.addProperty("frequency_penalty", ((Number) params.get("frequency_penalty")).doubleValue());
        }
        if (params.containsKey("presence_penalty")) {
            requestBody.addProperty("presence_penalty", ((Number) params.get("presence_penalty")).doubleValue());
        }
        if (params.containsKey("stop")) {
            // Serialized through Gson, so either a single string or a list of strings is passed
            // through in its own JSON form.
            requestBody.add("stop", gson.toJsonTree(params.get("stop")));
        }
    }
}
