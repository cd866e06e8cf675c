/*
 * Sends prompts and chat histories to an Ollama server and returns the model's reply text.
 * generateText goes through OllamaStreamClient against baseUrl plus /api/generate. It fills the
 * request options from the params map via applyParams, with defaults, logs chunks and final
 * statistics through a callback, and returns the response field of the result. chat instead posts
 * a non-streaming JSON body to /api/chat, copies params into options verbatim with no defaults,
 * and reads message.content. Each call builds its own HTTP client, so an instance holds only its
 * construction-time settings and a Gson.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrovo.mark.sdk.mark.model.ChatMessage;
import com.zenrovo.mark.sdk.mark.service.LLMClient;
import com.zenrovo.mark.sdk.mark.util.OllamaStreamClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.utils.Lists;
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
 * Ollama客户端实现
 */
public class OllamaClient implements LLMClient {

    private static final Logger log = LoggerFactory.getLogger(OllamaClient.class);

    /**
     * Used as a plain prefix: "/api/generate" or "/api/chat" is appended directly, so the value is
     * expected to end at the host and port with no trailing path.
     */
    private final String baseUrl;
    private final String model;
    /**
     * Milliseconds, defaulting to 60000 (60 s); applied only as the read timeout in generateText,
     * since chat uses a default HttpClient.
     */
    private final Integer timeout;
    /**
     * Stored by reference rather than copied; both generateText (through applyParams) and chat
     * read it on every call.
     */
    private final Map<String, Object> params;
    private final Gson gson;

    public OllamaClient(String baseUrl, String model, Integer timeout, Map<String, Object> params) {
        this.gson = new Gson();
        this.baseUrl = baseUrl;
        this.model = model;
        this.timeout = timeout != null ? timeout : 60000;
        this.params = params != null ? params : new HashMap<>();
    }

    /**
     * The connect timeout is fixed at 300 seconds while the read timeout comes from the timeout
     * field; the returned text comes from the object getStreamingResponse returns, not from the
     * callback.
     */
    @Override
    public String generateText(String prompt) {
        // 构建配置
        OllamaStreamClient.OllamaConfig config = new OllamaStreamClient.OllamaConfig()
                .setBaseUrl(baseUrl + "/api/generate")
                .setConnectTimeout(300, TimeUnit.SECONDS)
                .setReadTimeout(timeout, TimeUnit.MILLISECONDS);

        // 创建客户端
        OllamaStreamClient client = new OllamaStreamClient(config);

        // 构建请求
        OllamaStreamClient.OllamaRequest request = new OllamaStreamClient.OllamaRequest(model, prompt);

        // 设置参数
        applyParams(request);

        // 创建回调
        OllamaStreamClient.ResponseCallback callback = new OllamaStreamClient.ResponseCallback() {
            @Override
            public void onPartialResponse(String partialResponse) {
                // 流式输出，可以在这里记录或忽略
                if (partialResponse != null && !partialResponse.isEmpty()) {
                    // Each non-empty chunk is logged at info level; null or empty chunks are
                    // skipped.
                    log.info("Ollama流式输出: {}", partialResponse);
                }
            }

            @Override
            public void onCompleteResponse(OllamaStreamClient.OllamaResponse completeResponse) {
                // 完成回调，记录统计信息
                log.info("========== Ollama 生成完成 ==========");
                log.info("模型: {}", completeResponse.getModel());
                // Ollama reports durations in nanoseconds, so dividing by 1e9 gives seconds, e.g.
                // 2_500_000_000 logs 2.5; a null duration logs 0.
                log.info("总耗时: {} 纳秒 ({}秒)",
                        completeResponse.getTotalDuration(),
                        completeResponse.getTotalDuration() != null ? completeResponse.getTotalDuration() / 1_000_000_000.0 : 0);
                log.info("加载耗时: {} 纳秒", completeResponse.getLoadDuration());
                log.info("Prompt评估Token数: {}", completeResponse.getPromptEvalCount());
                log.info("Prompt评估耗时: {} 纳秒", completeResponse.getPromptEvalDuration());
                log.info("生成Token数: {}", completeResponse.getEvalCount());
                log.info("生成耗时: {} 纳秒", completeResponse.getEvalDuration());
                log.info("======================================");
            }

            @Override
            public void onError(Exception e) {
                log.error("Ollama发生错误: {}", e.getMessage(), e);
            }
        };

        try {
            // 发送请求
            log.info("Ollama开始生成 - model: {}, baseUrl: {}", model, baseUrl);
            // Logged after applyParams has run, so defaulted values appear here; these five keys
            // are always set by then.
            log.info("Ollama请求参数 - temperature: {}, num_predict: {}, top_p: {}, top_k: {}, repeat_penalty: {}",
                    request.getOptions().get("temperature"),
                    request.getOptions().get("num_predict"),
                    request.getOptions().get("top_p"),
                    request.getOptions().get("top_k"),
                    request.getOptions().get("repeat_penalty"));

            OllamaStreamClient.OllamaResponse streamingResponse = client.getStreamingResponse(request, callback);

            // Both a null result and a result whose response field is null fall through to the
            // null return below.
            if (streamingResponse != null && streamingResponse.getResponse() != null) {
                // 完整的响应内容在单个response字段中
                String fullResponse = streamingResponse.getResponse();
                log.info("Ollama生成成功 - 响应长度: {} 字符", fullResponse.length());
                log.debug("Ollama响应内容: {}", fullResponse);
                return fullResponse;
            }

            log.error("Ollama返回空响应");
            // An empty result is reported as null rather than as an exception.
            return null;
        } catch (Exception e) {
            // Any exception raised while sending or reading is logged and rethrown as a
            // RuntimeException carrying the original as its cause.
            log.error("Ollama请求失败: {}", e.getMessage(), e);
            throw new RuntimeException("Ollama API call failed: " + e.getMessage(), e);
        }
    }

    @Override
    public String chat(List<ChatMessage> messages) {
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("model", model);
        requestBody.addProperty("stream", false);

        // 添加消息
        JsonArray messagesArray = new JsonArray();
        // A null list throws NullPointerException here, before the try block, so it is not wrapped
        // like the HTTP errors below.
        for (ChatMessage message : messages) {
            JsonObject messageObj = new JsonObject();
            messageObj.addProperty("role", message.getRole());
            messageObj.addProperty("content", message.getContent());
            messagesArray.add(messageObj);
        }
        requestBody.add("messages", messagesArray);

        // 添加参数
        JsonObject options = new JsonObject();
        // Values are copied verbatim through Gson, with no defaults or renaming, so an
        // OpenAI-style max_tokens key is sent as max_tokens, unlike in applyParams.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            options.add(entry.getKey(), gson.toJsonTree(entry.getValue()));
        }
        requestBody.add("options", options);

        // 发送请求
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(baseUrl + "/api/chat");

            String requestBodyStr = gson.toJson(requestBody);
            log.info("Ollama Chat请求 - URL: {}, Model: {}", baseUrl + "/api/chat", model);
            log.debug("Ollama Chat请求体: {}", requestBodyStr);

            // The body goes out as an application/json entity.
            httpPost.setEntity(new StringEntity(requestBodyStr, ContentType.APPLICATION_JSON));

            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    String responseStr = EntityUtils.toString(entity);
                    log.info("Ollama Chat完整响应: {}", responseStr);
                    JsonObject responseJson = gson.fromJson(responseStr, JsonObject.class);

                    // This RuntimeException is caught by the outer catch and wrapped again, so the
                    // caller sees "Ollama chat API call failed: Ollama chat API error: ..." with
                    // the inner exception as cause.
                    if (responseJson.has("error")) {
                        String error = responseJson.get("error").getAsString();
                        log.error("Ollama chat API error: {}", error);
                        throw new RuntimeException("Ollama chat API error: " + error);
                    }

                    // 记录统计信息
                    if (responseJson.has("total_duration")) {
                        // Statistics are logged only when present; their absence does not affect
                        // the result.
                        long totalDuration = responseJson.get("total_duration").getAsLong();
                        log.info("Ollama Chat - 总耗时: {} 纳秒", totalDuration);
                    }
                    if (responseJson.has("eval_count")) {
                        int evalCount = responseJson.get("eval_count").getAsInt();
                        log.info("Ollama Chat - 生成Token数: {}", evalCount);
                    }
                    if (responseJson.has("prompt_eval_count")) {
                        int promptEvalCount = responseJson.get("prompt_eval_count").getAsInt();
                        log.info("Ollama Chat - Prompt评估Token数: {}", promptEvalCount);
                    }

                    // A body without a message object or content field throws during this chain,
                    // and the outer catch wraps that exception.
                    String content = responseJson
                            .getAsJsonObject("message")
                            .get("content")
                            .getAsString();
                    log.info("Ollama Chat响应内容长度: {} 字符", content != null ? content.length() : 0);
                    return content;
                }
            }
        } catch (Exception e) {
            log.error("Ollama chat API call failed. Model: {}, Base URL: {}, Error: {}",
                    model, baseUrl, e.getMessage(), e);
            throw new RuntimeException("Ollama chat API call failed: " + e.getMessage(), e);
        }

        // Reached only when the response has no entity.
        return null;
    }

    /**
     * 应用参数到请求
     */
    private void applyParams(OllamaStreamClient.OllamaRequest request) {
        // 温度参数
        if (params.containsKey("temperature")) {
            // Each option is taken from params when its key is present and otherwise gets a fixed
            // default. Presence is tested with containsKey, so a key mapped to null sends null
            // instead of the default.
            request.addOption("temperature", params.get("temperature"));
        } else {
            request.addOption("temperature", 0.7);
        }

        // 最大Token数 - Ollama使用num_predict而不是max_tokens
        if (params.containsKey("num_predict")) {
            // num_predict takes precedence over max_tokens. For example, {max_tokens: 512} sends
            // num_predict 512, both keys send the num_predict value, and neither sends 2048.
            request.addOption("num_predict", params.get("num_predict"));
        } else if (params.containsKey("max_tokens")) {
            // 兼容OpenAI的max_tokens参数
            request.addOption("num_predict", params.get("max_tokens"));
        } else {
            request.addOption("num_predict", 2048);
        }

        // 上下文大小
        if (params.containsKey("num_ctx")) {
            // num_ctx has no default and is omitted unless given.
            request.addOption("num_ctx", params.get("num_ctx"));
        }

        // Top_p (核采样)
        if (params.containsKey("top_p")) {
            request.addOption("top_p", params.get("top_p"));
        } else {
            request.addOption("top_p", 0.9);
        }

        // Top_k
        if (params.containsKey("top_k")) {
            request.addOption("top_k", params.get("top_k"));
        } else {
            request.addOption("top_k", 40);
        }

        // 重复惩罚
        if (params.containsKey("repeat_penalty")) {
            request.addOption("repeat_penalty", params.get("repeat_penalty"));
        } else {
            request.addOption("repeat_penalty", 1.1);
        }

        // 随机种子
        if (params.containsKey("seed")) {
            // seed is likewise sent only when given. stop is always sent as an empty list, and a
            // stop entry in params is not read here.
            request.addOption("seed", params.get("seed"));
        }

        // 停止词 - 空列表
        request.addOption("stop", Lists.newArrayList());
    }
}
