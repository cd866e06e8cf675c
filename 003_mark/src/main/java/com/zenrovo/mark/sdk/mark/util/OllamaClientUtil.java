/*
 * Sends requests to the Ollama HTTP API through a pooled Apache HttpClient, using Gson to build
 * request bodies and to read replies. Callers configure the client through Builder and pass
 * ModelParams options and ChatMessage lists. They get back GenerateResponse or ChatResponse
 * objects. Synchronous calls run on the caller's thread. Async calls run the same path inside a
 * CompletableFuture on the shared executor. Stream calls read line-delimited JSON on that executor
 * and push each chunk to a StreamCallback. Every request goes through sendRequest, and close
 * releases both the HTTP client and the executor.
 */
package com.zenrovo.mark.sdk.mark.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Ollama客户端工具库
 */
public class OllamaClientUtil {

    // ========== 配置类 ==========
    public static class Builder {
        private String baseUrl = "http://localhost:11434";
        private int maxConnections = 100;
        /**
         * All requests go to the one base URL, so this per-route cap of 20, not the total of 100,
         * bounds how many requests can hold a connection at once.
         */
        private int maxConnectionsPerRoute = 20;
        /**
         * Both timeouts are in milliseconds: 30 s to connect and 120 s of silence allowed between
         * reads, which on a stream applies to the gap before each chunk.
         */
        private int connectTimeout = 30000;
        private int socketTimeout = 120000;
        /**
         * Left null, the constructor creates its own cached thread pool in its place.
         */
        private ExecutorService executor;

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setMaxConnections(int maxConnections) {
            this.maxConnections = maxConnections;
            return this;
        }

        public Builder setMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
            this.maxConnectionsPerRoute = maxConnectionsPerRoute;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setSocketTimeout(int socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        public Builder setExecutor(ExecutorService executor) {
            this.executor = executor;
            return this;
        }

        /**
         * Each build creates a separate OllamaClientUtil with its own connection pool and
         * executor.
         */
        public OllamaClientUtil build() {
            return new OllamaClientUtil(this);
        }
    }

    // ========== 模型参数配置 ==========
    public static class ModelParams {
        /**
         * Keys are sent as written under "options"; setting the same key twice keeps only the
         * later value.
         */
        private final Map<String, Object> options = new HashMap<>();

        public ModelParams setNumCtx(int numCtx) {
            options.put("num_ctx", numCtx);
            return this;
        }

        public ModelParams setNumPredict(int numPredict) {
            options.put("num_predict", numPredict);
            return this;
        }

        public ModelParams setTemperature(double temperature) {
            options.put("temperature", temperature);
            return this;
        }

        public ModelParams setTopP(double topP) {
            options.put("top_p", topP);
            return this;
        }

        public ModelParams setTopK(int topK) {
            options.put("top_k", topK);
            return this;
        }

        public ModelParams setSeed(int seed) {
            options.put("seed", seed);
            return this;
        }

        public ModelParams setRepeatPenalty(double penalty) {
            options.put("repeat_penalty", penalty);
            return this;
        }

        public ModelParams setNumGpu(int numGpu) {
            options.put("num_gpu", numGpu);
            return this;
        }

        public ModelParams setMirostat(int mirostat) {
            options.put("mirostat", mirostat);
            return this;
        }

        public ModelParams setMirostatEta(double mirostatEta) {
            options.put("mirostat_eta", mirostatEta);
            return this;
        }

        public ModelParams setMirostatTau(double mirostatTau) {
            options.put("mirostat_tau", mirostatTau);
            return this;
        }

        /**
         * Any key is accepted, but toJsonObject keeps only Integer, Double, Boolean and String
         * values; a Long, Float or nested map put here is dropped from the request without notice.
         */
        public ModelParams put(String key, Object value) {
            options.put(key, value);
            return this;
        }

        /**
         * Converts the map by runtime type, for example num_ctx 4096 (Integer) becomes a JSON
         * number, while put("num_ctx", 4096L) leaves no num_ctx in the result at all.
         */
        public JsonObject toJsonObject() {
            JsonObject json = new JsonObject();
            for (Map.Entry<String, Object> entry : options.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Integer) {
                    json.addProperty(entry.getKey(), (Integer) value);
                } else if (value instanceof Double) {
                    json.addProperty(entry.getKey(), (Double) value);
                } else if (value instanceof Boolean) {
                    json.addProperty(entry.getKey(), (Boolean) value);
                } else if (value instanceof String) {
                    json.addProperty(entry.getKey(), (String) value);
                }
            }
            return json;
        }
    }

    // ========== 数据模型 ==========
    public static class ChatMessage {
        private String role;
        private String content;

        public ChatMessage(String role, String content) {
            this.role = role;
            this.content = content;
        }

        public String getRole() { return role; }
        public String getContent() { return content; }

        /**
         * A null role or content is written as JSON null rather than being omitted.
         */
        public JsonObject toJsonObject() {
            JsonObject obj = new JsonObject();
            obj.addProperty("role", role);
            obj.addProperty("content", content);
            return obj;
        }
    }

    /**
     * In streaming, each instance holds only that chunk's text, not the text gathered so far.
     */
    public static class GenerateResponse {
        private String model;
        private String response;
        private boolean done;

        public GenerateResponse(String model, String response, boolean done) {
            this.model = model;
            this.response = response;
            this.done = done;
        }

        public String getModel() { return model; }
        public String getResponse() { return response; }
        public boolean isDone() { return done; }
    }

    public static class ChatResponse {
        private String model;
        private ChatMessage message;
        private boolean done;

        public ChatResponse(String model, ChatMessage message, boolean done) {
            this.model = model;
            this.message = message;
            this.done = done;
        }

        public String getModel() { return model; }
        public ChatMessage getMessage() { return message; }
        public boolean isDone() { return done; }
    }

    // ========== 回调接口 ==========
    public interface StreamCallback<T> {
        void onChunk(T response);
        void onError(Exception e);
        void onComplete();
    }

    // ========== 核心实现 ==========
    private final String baseUrl;
    /**
     * Shared by every call and thread; requests take connections from its pool under the Builder
     * limits.
     */
    private final CloseableHttpClient httpClient;
    private final Gson gson;
    private final ExecutorService executor;

    private static final RequestConfig DEFAULT_REQUEST_CONFIG =
            RequestConfig.custom()
                    .setConnectTimeout(30000)
                    .setSocketTimeout(120000)
                    .build();

    private OllamaClientUtil(Builder builder) {
        this.baseUrl = builder.baseUrl;
        this.httpClient = HttpClients.custom()
                .setMaxConnTotal(builder.maxConnections)
                .setMaxConnPerRoute(builder.maxConnectionsPerRoute)
                .setDefaultRequestConfig(
                        RequestConfig.custom()
                                .setConnectTimeout(builder.connectTimeout)
                                .setSocketTimeout(builder.socketTimeout)
                                .build())
                .build();
        this.gson = new GsonBuilder().create();
        // A cached pool starts a new thread whenever no idle one is free, so concurrent streams
        // are not capped by the executor itself.
        this.executor = builder.executor != null ? builder.executor : Executors.newCachedThreadPool();
    }

    // ========== 同步API ==========
    public GenerateResponse generate(String model, String prompt, ModelParams params)
            throws IOException {
        // With stream false the server returns the whole answer as one JSON object, which
        // doGenerate reads in one go.
        return doGenerate(model, prompt, params, false);
    }

    public ChatResponse chat(String model, List<ChatMessage> messages, ModelParams params)
            throws IOException {
        return doChat(model, messages, params, false);
    }

    // ========== 异步API ==========
    public CompletableFuture<GenerateResponse> generateAsync(String model, String prompt, ModelParams params) {
        // The IOException is wrapped in a RuntimeException so it can leave the supplier; the
        // future then completes exceptionally with the IOException as that exception's cause.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return doGenerate(model, prompt, params, false);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    public CompletableFuture<ChatResponse> chatAsync(String model, List<ChatMessage> messages, ModelParams params) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return doChat(model, messages, params, false);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    // ========== 流式API ==========
    public void generateStream(String model, String prompt, ModelParams params,
                               StreamCallback<GenerateResponse> callback) {
        // A failed request and a chunk that does not parse or lacks a field, such as an error
        // object, are both routed to onError.
        executor.execute(() -> {
            try {
                // Runs on an executor thread, so generateStream returns before any chunk arrives;
                // an exception thrown by the callback's own onChunk also lands in the catch below
                // and reaches onError.
                doGenerateStream(model, prompt, params, true, callback);
            } catch (IOException | RuntimeException e) {
                callback.onError(e);
            }
        });
    }

    public void chatStream(String model, List<ChatMessage> messages, ModelParams params,
                           StreamCallback<ChatResponse> callback) {
        // Like generateStream, the request and all callbacks run on an executor thread and this
        // method returns at once.
        executor.execute(() -> {
            try {
                doChatStream(model, messages, params, true, callback);
            } catch (IOException | RuntimeException e) {
                callback.onError(e);
            }
        });
    }

    // ========== 模型管理API ==========
    public void pullModel(String model) throws IOException {
        // With stream false the pull reply is one JSON object; it is parsed and discarded, but a
        // non-200 status still raises IOException.
        JsonObject json = new JsonObject();
        json.addProperty("name", model);
        json.addProperty("stream", false);
        postJson("/api/pull", json);
    }

    /**
     * Passes no body, so sendRequest sets no entity on the request.
     */
    public JsonObject listModels() throws IOException {
        // The tags endpoint is served to GET only.
        return requestJson("/api/tags", null, "GET");
    }

    public void deleteModel(String model) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("name", model);
        // A real DELETE request, carrying the model name as its JSON body.
        requestJson("/api/delete", json, "DELETE");
    }

    /**
     * Returns the parsed reply as is, leaving callers to read the embedding fields themselves.
     */
    public JsonObject embeddings(String model, String prompt) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("model", model);
        json.addProperty("prompt", prompt);
        return postJson("/api/embeddings", json);
    }

    // ========== 内部实现 ==========
    private GenerateResponse doGenerate(String model, String prompt, ModelParams params, boolean stream)
            throws IOException {
        JsonObject request = buildGenerateRequest(model, prompt, params, stream);
        JsonObject response = postJson("/api/generate", request);

        if (stream) {
            // 流式响应在doGenerateStream中处理
            throw new IllegalArgumentException("Stream mode should use callback method");
        }

        // get returns null for a missing field, so a reply without model, response or done throws
        // NullPointerException here.
        return new GenerateResponse(
                response.get("model").getAsString(),
                response.get("response").getAsString(),
                response.get("done").getAsBoolean()
        );
    }

    private void doGenerateStream(String model, String prompt, ModelParams params, boolean stream,
                                  StreamCallback<GenerateResponse> callback) throws IOException {
        // Stream is forced to true whatever the stream argument says.
        JsonObject request = buildGenerateRequest(model, prompt, params, true);
        // Closing the response after processStream returns releases the connection back to the
        // pool.
        try (CloseableHttpResponse response = sendPost("/api/generate", request)) {
            processStream(response, (JsonObject json) -> {
                // A chunk without a response field yields empty text, but model and done must be
                // present or get returns null and the lambda throws.
                GenerateResponse resp = new GenerateResponse(
                        json.get("model").getAsString(),
                        json.has("response") ? json.get("response").getAsString() : "",
                        json.get("done").getAsBoolean()
                );
                callback.onChunk(resp);
                // onComplete fires inside the loop; processStream keeps reading until the server
                // ends the body.
                if (resp.isDone()) {
                    callback.onComplete();
                }
            });
        }
    }

    private ChatResponse doChat(String model, List<ChatMessage> messages,
                                ModelParams params, boolean stream) throws IOException {
        JsonObject request = buildChatRequest(model, messages, params, stream);
        JsonObject response = postJson("/api/chat", request);

        if (stream) {
            // 流式响应在doChatStream中处理
            throw new IllegalArgumentException("Stream mode should use callback method");
        }

        // A reply without a message object makes messageJson null and the next line throws
        // NullPointerException.
        JsonObject messageJson = response.getAsJsonObject("message");
        ChatMessage message = new ChatMessage(
                messageJson.get("role").getAsString(),
                messageJson.get("content").getAsString()
        );

        return new ChatResponse(
                response.get("model").getAsString(),
                message,
                response.get("done").getAsBoolean()
        );
    }

    private void doChatStream(String model, List<ChatMessage> messages,
                              ModelParams params, boolean stream,
                              StreamCallback<ChatResponse> callback) throws IOException {
        JsonObject request = buildChatRequest(model, messages, params, true);
        try (CloseableHttpResponse response = sendPost("/api/chat", request)) {
            processStream(response, (JsonObject json) -> {
                // Every streamed chunk, including the final done one, must carry message with role
                // and content for this lambda to succeed.
                JsonObject messageJson = json.getAsJsonObject("message");
                ChatMessage message = new ChatMessage(
                        messageJson.get("role").getAsString(),
                        messageJson.get("content").getAsString()

                );

                ChatResponse resp = new ChatResponse(
                        json.get("model").getAsString(),
                        message,
                        json.get("done").getAsBoolean()
                );
                callback.onChunk(resp);
                if (resp.isDone()) {
                    callback.onComplete();
                }
            });
        }
    }

    private JsonObject buildGenerateRequest(String model, String prompt,
                                            ModelParams params, boolean stream) {
        JsonObject json = new JsonObject();
        json.addProperty("model", model);
        json.addProperty("prompt", prompt);
        json.addProperty("stream", stream);

        // Without params the options key is left out entirely, so the server uses its own
        // defaults.
        if (params != null) {
            json.add("options", params.toJsonObject());
        }
        return json;
    }

    private JsonObject buildChatRequest(String model, List<ChatMessage> messages,
                                        ModelParams params, boolean stream) {
        JsonObject json = new JsonObject();
        json.addProperty("model", model);
        json.addProperty("stream", stream);

        JsonArray messagesJson = new JsonArray();
        // Messages are sent in list order; an empty list sends an empty array, and a null list
        // throws NullPointerException.
        for (ChatMessage message : messages) {
            messagesJson.add(message.toJsonObject());
        }
        json.add("messages", messagesJson);

        if (params != null) {
            json.add("options", params.toJsonObject());
        }
        return json;
    }

    private JsonObject postJson(String endpoint, JsonObject json) throws IOException {
        return requestJson(endpoint, json, "POST");
    }

    /**
     * Used by every non-streaming call. The body is read in full before the status is checked, so
     * a failed call still carries the server's error text, and the response is closed on every
     * path.
     */
    private JsonObject requestJson(String endpoint, JsonObject json, String method) throws IOException {
        try (CloseableHttpResponse response = sendRequest(endpoint, json, method)) {
            HttpEntity entity = response.getEntity();
            // A status other than 200 is reported as an IOException carrying the error body.
            if (entity == null) {
                throw new IOException("Empty response entity");
            }

            String content = EntityUtils.toString(entity);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + ": " + content);
            }
            return gson.fromJson(content, JsonObject.class);
        }
    }

    private CloseableHttpResponse sendPost(String endpoint, JsonObject json) throws IOException {
        return sendRequest(endpoint, json, "POST");
    }

    private CloseableHttpResponse sendRequest(String endpoint, JsonObject json, String method) throws IOException {
        // The request is sent with the given method, with the JSON body when there is one.
        HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
            // Reports the captured method string, which lets GET and DELETE carry a body that the
            // standard request classes would not allow.
            @Override
            public String getMethod() {
                return method;
            }
        };
        // URI.create throws an unchecked IllegalArgumentException for a malformed base URL; the
        // stream methods catch it as a RuntimeException and pass it to onError.
        request.setURI(URI.create(baseUrl + endpoint));
        if (json != null) {
            request.setEntity(new StringEntity(gson.toJson(json), ContentType.APPLICATION_JSON));
        }
        // The returned response holds a pooled connection until the caller closes it, which both
        // callers do with try-with-resources.
        return httpClient.execute(request);
    }

    private void processStream(CloseableHttpResponse response, StreamProcessor processor)
            throws IOException {
        // Each line is handed on as it arrives, decoded as UTF-8. Each non-blank line is parsed
        // as one JSON object.
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            // The reader is not closed here; it is released when the caller closes the response.
            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    // A line that is not a JSON object throws JsonSyntaxException, which aborts
                    // the loop and reaches the stream method's RuntimeException catch.
                    JsonObject json = gson.fromJson(line, JsonObject.class);
                    processor.process(json);
                }
            }
        }
    }

    /**
     * Lets the generate and chat streams share one line-reading loop while each supplies its own
     * chunk mapping.
     */
    @FunctionalInterface
    private interface StreamProcessor {
        void process(JsonObject json);
    }

    /**
     * The executor is shut down even when it came from setExecutor. Tasks already submitted still
     * run, but only against the now closed HTTP client.
     */
    public void close() throws IOException {
        httpClient.close();
        if (!executor.isShutdown()) {
            executor.shutdown();
        }
    }
}
