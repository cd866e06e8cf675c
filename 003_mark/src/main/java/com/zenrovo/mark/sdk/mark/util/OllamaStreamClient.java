/*
 * Posts a prompt to an Ollama generate URL over HttpURLConnection and reads the newline-delimited
 * JSON reply, joining its text pieces into one OllamaResponse. OllamaConfig supplies the full
 * endpoint URL and the two timeouts. The shared Jackson ObjectMapper turns an OllamaRequest into
 * the body. When a ResponseCallback is given, it receives each text piece, the finished response
 * and any error, and the method returns whatever it gathered instead of throwing. The static
 * helpers build a default client for each call.
 */
package com.zenrovo.mark.sdk.mark.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Ollama流式客户端 - 提供与Ollama API交互的功能，支持流式响应
 */
public class OllamaStreamClient {

    /**
     * Holds the full endpoint including its path; it is opened exactly as given, not extended with
     * a route.
     */
    private static final String DEFAULT_OLLAMA_URL = "http://localhost:11434/api/generate";
    /**
     * One mapper serves all instances and threads, both to write request bodies and to parse reply
     * lines.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Kept by reference and read on every request, so changing the config later affects the next
     * call.
     */
    private final OllamaConfig config;

    /**
     * Ollama配置类
     */
    public static class OllamaConfig {
        private String baseUrl = DEFAULT_OLLAMA_URL;
        /**
         * The read timeout limits each blocking read, not the whole call, so a long streamed
         * answer passes as long as every line arrives within 300 s.
         */
        private int connectTimeout = 30;
        private int readTimeout = 300;
        /**
         * Connect and read timeouts each keep their own unit, read only when converting to
         * milliseconds.
         */
        private TimeUnit connectTimeUnit = TimeUnit.SECONDS;
        private TimeUnit timeUnit = TimeUnit.SECONDS;

        public OllamaConfig() {}

        public OllamaConfig(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getBaseUrl() { return baseUrl; }
        public OllamaConfig setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public int getConnectTimeout() { return connectTimeout; }
        /**
         * Each timeout keeps its own unit, so setConnectTimeout(5, SECONDS) followed by
         * setReadTimeout(500, MILLISECONDS) leaves the connect timeout at 5 s.
         */
        public OllamaConfig setConnectTimeout(int timeout, TimeUnit unit) {
            this.connectTimeout = timeout;
            this.connectTimeUnit = unit;
            return this;
        }

        public int getReadTimeout() { return readTimeout; }
        public OllamaConfig setReadTimeout(int timeout, TimeUnit unit) {
            this.readTimeout = timeout;
            this.timeUnit = unit;
            return this;
        }

        public int getConnectTimeoutMillis() {
            // For example 30 SECONDS gives 30000; toMillis returns a long that is narrowed to int
            // because HttpURLConnection's timeout setters take int.
            return (int) connectTimeUnit.toMillis(connectTimeout);
        }

        public int getReadTimeoutMillis() {
            return (int) timeUnit.toMillis(readTimeout);
        }
    }

    /**
     * 请求参数封装类
     */
    public static class OllamaRequest {
        private String model;
        private String prompt;
        /**
         * True by default, so the server answers with one JSON line per text piece.
         */
        private boolean stream = true;
        /**
         * setOptions stores the caller's map itself, so later addOption calls write into that map.
         */
        private Map<String, Object> options = new HashMap<>();
        private String format;
        /**
         * Boxed so that an unset value stays null instead of false.
         */
        private Boolean keepAlive;

        public OllamaRequest() {}

        public OllamaRequest(String model, String prompt) {
            this.model = model;
            this.prompt = prompt;
        }

        public String getModel() { return model; }
        public OllamaRequest setModel(String model) {
            this.model = model;
            return this;
        }

        public String getPrompt() { return prompt; }
        public OllamaRequest setPrompt(String prompt) {
            this.prompt = prompt;
            return this;
        }

        public boolean isStream() { return stream; }
        public OllamaRequest setStream(boolean stream) {
            this.stream = stream;
            return this;
        }

        public Map<String, Object> getOptions() { return options; }
        public OllamaRequest setOptions(Map<String, Object> options) {
            this.options = options;
            return this;
        }

        public OllamaRequest addOption(String key, Object value) {
            this.options.put(key, value);
            return this;
        }

        public String getFormat() { return format; }
        public OllamaRequest setFormat(String format) {
            this.format = format;
            return this;
        }

        public Boolean getKeepAlive() { return keepAlive; }
        public OllamaRequest setKeepAlive(Boolean keepAlive) {
            this.keepAlive = keepAlive;
            return this;
        }

        /**
         * Jackson serializes through the getters, writing model, prompt, stream, options, format
         * and keepAlive. Under default settings an unset format or keepAlive is written as JSON
         * null.
         */
        public String toJson() throws JsonProcessingException {
            return objectMapper.writeValueAsString(this);
        }
    }

    /**
     * 响应数据封装类
     */
    public static class OllamaResponse {
        /**
         * Filled in by hand from the streamed lines, mapping snake_case keys such as eval_count
         * onto these fields.
         */
        private String model;
        private String response;
        private boolean done;
        /**
         * The context array is kept as a raw JsonNode rather than converted to Java values.
         */
        private JsonNode context;
        private Long totalDuration;
        private Long loadDuration;
        private Long promptEvalCount;
        private Long promptEvalDuration;
        private Long evalCount;
        private Long evalDuration;

        // Getters and setters
        public String getModel() { return model; }
        public void setModel(String model) { this.model = model; }

        public String getResponse() { return response; }
        public void setResponse(String response) { this.response = response; }

        public boolean isDone() { return done; }
        public void setDone(boolean done) { this.done = done; }

        public JsonNode getContext() { return context; }
        public void setContext(JsonNode context) { this.context = context; }

        public Long getTotalDuration() { return totalDuration; }
        public void setTotalDuration(Long totalDuration) { this.totalDuration = totalDuration; }

        public Long getLoadDuration() { return loadDuration; }
        public void setLoadDuration(Long loadDuration) { this.loadDuration = loadDuration; }

        public Long getPromptEvalCount() { return promptEvalCount; }
        public void setPromptEvalCount(Long promptEvalCount) { this.promptEvalCount = promptEvalCount; }

        public Long getPromptEvalDuration() { return promptEvalDuration; }
        public void setPromptEvalDuration(Long promptEvalDuration) { this.promptEvalDuration = promptEvalDuration; }

        public Long getEvalCount() { return evalCount; }
        public void setEvalCount(Long evalCount) { this.evalCount = evalCount; }

        public Long getEvalDuration() { return evalDuration; }
        public void setEvalDuration(Long evalDuration) { this.evalDuration = evalDuration; }

        @Override
        public String toString() {
            // Returns only the joined text, which is null until setResponse has run.
            return response;
        }
    }

    /**
     * onPartialResponse receives each text piece in order. onCompleteResponse receives the result
     * once the done line arrives, and onError receives parse or request failures.
     */
    public interface ResponseCallback {
        void onPartialResponse(String text);
        void onCompleteResponse(OllamaResponse response);
        void onError(Exception e);
    }

    public OllamaStreamClient() {
        this.config = new OllamaConfig();
    }

    /**
     * No defaults are filled in here, so the config must be non-null before the first request.
     */
    public OllamaStreamClient(OllamaConfig config) {
        this.config = config;
    }

    /**
     * 执行Ollama请求并返回响应
     *
     * @param request 请求参数
     * @return 完整响应
     * @throws IOException IO异常
     */
    public OllamaResponse getStreamingResponse(OllamaRequest request) throws IOException {
        return getStreamingResponse(request, null);
    }

    /**
     * 执行Ollama请求并返回响应，支持回调
     *
     * @param request 请求参数
     * @param callback 响应回调
     * @return 完整响应
     * @throws IOException IO异常
     */
    public OllamaResponse getStreamingResponse(OllamaRequest request, ResponseCallback callback) throws IOException {
        // new URL runs before the try, so a malformed base URL throws MalformedURLException
        // straight to the caller even when a callback is given.
        URL url = new URL(config.getBaseUrl());
        HttpURLConnection connection = null;
        OllamaResponse fullResponse = new OllamaResponse();
        StringBuilder fullResponseText = new StringBuilder();

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            // Required before getOutputStream so the POST can carry a body.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(config.getConnectTimeoutMillis());
            connection.setReadTimeout(config.getReadTimeoutMillis());

            // 写入请求数据
            try (OutputStream os = connection.getOutputStream()) {
                // Encoded as UTF-8 to match the charset declared in Content-Type.
                byte[] input = request.toJson().getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            // getResponseCode completes the request and blocks until the status line arrives.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // A non-200 reply is turned into an IOException; with a callback, the outer catch
                // reports it through onError instead.
                String errorMessage = readErrorStream(connection);
                throw new IOException("请求失败: HTTP error code: " + responseCode +
                        ", Message: " + errorMessage);
            }

            // 读取流式响应
            try (InputStream inputStream = connection.getInputStream();
                 BufferedReader reader = new BufferedReader(
                         new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {

                String line;
                // Each non-blank line is one JSON object from the stream.
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) {
                        continue;
                    }

                    try {
                        JsonNode responseJson = objectMapper.readTree(line);

                        // 更新完整响应
                        if (responseJson.has("model")) {
                            // Fields are overwritten as each line arrives, so the last line that
                            // carries a key decides its value.
                            fullResponse.setModel(responseJson.get("model").asText());
                        }

                        if (responseJson.has("response")) {
                            String partialResponse = responseJson.get("response").asText();
                            // Pieces are joined in arrival order, so "Hel" then "lo" gives
                            // "Hello".
                            fullResponseText.append(partialResponse);

                            // 如果有回调，则调用
                            if (callback != null) {
                                callback.onPartialResponse(partialResponse);
                            }
                        }

                        if (responseJson.has("done")) {
                            fullResponse.setDone(responseJson.get("done").asBoolean());
                        }

                        if (responseJson.has("context")) {
                            fullResponse.setContext(responseJson.get("context"));
                        }

                        // 获取统计信息（如果有）
                        if (responseJson.has("total_duration")) {
                            // These statistics usually come only on the final done line, so they
                            // stay null if the stream ends without one.
                            fullResponse.setTotalDuration(responseJson.get("total_duration").asLong());
                        }

                        if (responseJson.has("load_duration")) {
                            fullResponse.setLoadDuration(responseJson.get("load_duration").asLong());
                        }

                        if (responseJson.has("prompt_eval_count")) {
                            fullResponse.setPromptEvalCount(responseJson.get("prompt_eval_count").asLong());
                        }

                        if (responseJson.has("prompt_eval_duration")) {
                            fullResponse.setPromptEvalDuration(responseJson.get("prompt_eval_duration").asLong());
                        }

                        if (responseJson.has("eval_count")) {
                            fullResponse.setEvalCount(responseJson.get("eval_count").asLong());
                        }

                        if (responseJson.has("eval_duration")) {
                            fullResponse.setEvalDuration(responseJson.get("eval_duration").asLong());
                        }

                        // 如果响应已完成，则跳出循环
                        if (responseJson.has("done") && responseJson.get("done").asBoolean()) {
                            // The final JSON line is printed to standard output.
                            System.out.println(responseJson);
                            if (callback != null) {
                                // The joined text is set before the callback sees the response.
                                // Lines after the done line are never read.
                                fullResponse.setResponse(fullResponseText.toString());
                                // The joined text is set before the callback so the callback sees
                                // the complete response.
                                callback.onCompleteResponse(fullResponse);
                            }
                            break;
                        }
                    } catch (Exception e) {
                        // The catch also covers exceptions thrown by the callback. With a
                        // callback, onError is called and the loop moves on to the next line.
                        // Without one, the exception is rethrown and ends the read.
                        System.err.println("解析JSON时出错: " + line);
                        if (callback != null) {
                            callback.onError(e);
                        } else {
                            throw e;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // With a callback, any failure, including a non-200 status, goes to onError and the
            // method still returns the response gathered so far.
            if (callback != null) {
                callback.onError(e);
            } else {
                throw e;
            }
        } finally {
            // Runs on every path, including success, error and early break.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // 设置完整的响应文本
        fullResponse.setResponse(fullResponseText.toString());
        // setResponse runs again here for the no-callback and error paths; after a break it sets
        // the same joined text.
        return fullResponse;
    }

    /**
     * 读取错误流信息
     */
    private String readErrorStream(HttpURLConnection connection) {
        // When the server sends no error body, an empty stream stands in, so the message comes
        // back empty rather than failing.
        try (InputStream errorStream = Objects.requireNonNullElse(connection.getErrorStream(), InputStream.nullInputStream());
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(errorStream, StandardCharsets.UTF_8))) {
            StringBuilder errorMessage = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are concatenated without separators, so a multi-line error body becomes
                // one line.
                errorMessage.append(line);
            }
            return errorMessage.toString();
        } catch (IOException e) {
            // A failure while reading the error body becomes part of the message instead of hiding
            // the HTTP status.
            return "无法读取错误信息: " + e.getMessage();
        }
    }

    /**
     * 执行基本请求
     */
    public static String getSimpleResponse(String model, String prompt) throws IOException {
        // Uses the default config, so it posts to the local generate URL with streaming on and
        // returns the joined text; with no callback, errors are thrown.
        OllamaStreamClient client = new OllamaStreamClient();
        return client.getStreamingResponse(
                new OllamaRequest(model, prompt)
        ).getResponse();
    }

    /**
     * 使用自定义参数生成响应
     */
    public static String getResponseWithOptions(String model, String prompt,
                                                Map<String, Object> options) throws IOException {
        OllamaStreamClient client = new OllamaStreamClient();
        OllamaRequest request = new OllamaRequest(model, prompt);
        // Replaces the default empty map; passing null sends "options" as null and makes any later
        // addOption throw NullPointerException.
        request.setOptions(options);
        return client.getStreamingResponse(request).getResponse();
    }

}
