package com.zenrovo.mark.sdk.mark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.zenrovo.mark.sdk.mark.config.LLMClientFactory;
import com.zenrovo.mark.sdk.mark.model.ChatMessage;
import com.zenrovo.mark.sdk.mark.security.DeepSeekFullWorkflow;
import com.zenrovo.mark.sdk.mark.util.OllamaClientUtil;
import com.zenrovo.mark.sdk.mark.util.OllamaStreamClient;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * AI model configs and the four LLM clients and DeepSeekFullWorkflow.
 */
class AiModelJobsTest extends MarkTestBase {

    private static final String PAGE_CONTENT_PROMPT = "以下是一段文本段落键值对的方式呈现key:value（key为坐标，value为内容）如下：\n\n"
            + "0:患,1:者,2:姓,3:名,4:：,5:张,6:三\n\n概念如下：\n- 患者姓名\n注:null\n";

    private static final String EXPECTED = "[{\"concept\":\"患者姓名\",\"start_index\":5,\"end_index\":6,\"content\":\"张三\"}]";

    @Autowired
    private LLMClientFactory llmClientFactory;

    private String addConfig(String token, String provider, String endpoint, String apiKey, int isDefault) throws Exception {
        JsonNode added = post("/ai/model", token, map("config", map("configName", provider + System.nanoTime(), "provider", provider,
                "modelName", "stand-in", "apiEndpoint", endpoint, "apiKey", apiKey, "isDefault", isDefault, "status", 1),
                "params", Collections.singletonList(map("paramName", "温度", "paramKey", "temperature", "paramValue", "0.2", "paramType", "float"))));
        assertEquals(200, added.path("code").asInt(), added.toString());
        return added.path("data").asText();
    }

    @Test
    void manageModelConfigs() throws Exception {
        String token = admin();
        String first = addConfig(token, "openai", "http://127.0.0.1:" + llm.getPort() + "/v1", "sk-1234567890abcdef", 1);
        JsonNode listed = get("/ai/model/" + first, token).path("data");
        assertEquals("sk-1****cdef", listed.path("apiKey").asText());
        assertEquals("temperature", listed.path("params").get(0).path("paramKey").asText());
        assertEquals(first, get("/ai/model/default", token).path("data").path("id").asText());
        assertTrue(get("/ai/model/list", token).path("data").toString().contains(first));

        // a second default clears the first
        String second = addConfig(token, "ollama", "http://127.0.0.1:" + llm.getPort(), null, 0);
        assertEquals(200, put("/ai/model/default/" + second, token, null).path("code").asInt());
        assertEquals(second, get("/ai/model/default", token).path("data").path("id").asText());
        assertEquals(0, get("/ai/model/" + first, token).path("data").path("isDefault").asInt());

        assertEquals(200, put("/ai/model", token, map("config", map("id", first, "configName", "改名", "provider", "openai",
                "modelName", "gpt", "apiKey", "sk-1234567890abcdef", "status", 0))).path("code").asInt());
        assertEquals("改名", get("/ai/model/" + first, token).path("data").path("configName").asText());
        assertEquals(0, get("/ai/model/" + first, token).path("data").path("params").size());
        assertTrue(!get("/ai/model/enabled", token).path("data").toString().contains(first));
        assertEquals(200, post("/ai/model/refresh/" + second, token, null).path("code").asInt());
        assertEquals(200, post("/ai/model/refresh/all", token, null).path("code").asInt());
        assertEquals(4, get("/ai/model/providers", token).path("data").size());
        assertEquals("max_tokens", get("/ai/model/params/template/claude", token).path("data").get(0).path("paramKey").asText());

        assertEquals(200, delete("/ai/model/" + first, token).path("code").asInt());
        assertTrue(get("/ai/model/" + first, token).path("data").isNull());
    }

    @Test
    void clientsAnswerFromTheStandIn() throws Exception {
        String token = admin();
        String endpoint = "http://127.0.0.1:" + llm.getPort();
        String ollama = addConfig(token, "ollama", endpoint, null, 0);
        String openai = addConfig(token, "openai", endpoint + "/v1", "sk-test", 0);
        String claude = addConfig(token, "claude", endpoint, "sk-ant-test", 0);
        // the DeepSeek client takes no endpoint from its config, only the system property
        System.setProperty("deepseek.base-url", endpoint + "/v1");
        String deepseek = addConfig(token, "deepseek", null, "sk-test", 0);
        assertEquals(EXPECTED, llmClientFactory.getClient(ollama).generateText(PAGE_CONTENT_PROMPT));
        assertEquals(EXPECTED, llmClientFactory.getClient(openai).generateText(PAGE_CONTENT_PROMPT));
        assertEquals(EXPECTED, llmClientFactory.getClient(claude).generateText(PAGE_CONTENT_PROMPT));
        assertEquals(EXPECTED, llmClientFactory.getClient(deepseek).generateText(PAGE_CONTENT_PROMPT));
        assertEquals("[]", llmClientFactory.getClient(ollama).chat(Collections.singletonList(
                new ChatMessage("user", "0:无,1:关"))));
    }

    @Test
    void clientsWithoutApiKeyOrKnownProviderAreRefused() throws Exception {
        String token = admin();
        for (String provider : new String[]{"openai", "deepseek", "claude"}) {
            String id = addConfig(token, provider, null, null, 0);
            RuntimeException e = assertThrows(RuntimeException.class, () -> llmClientFactory.getClient(id));
            assertTrue(e.getMessage().contains("API Key未配置"), e.getMessage());
        }
        String unknown = addConfig(token, "gemini", null, "key", 0);
        assertThrows(IllegalArgumentException.class, () -> llmClientFactory.getClient(unknown));
    }

    @Test
    void ollamaClientsUseTheServersMethodsCharsetAndErrors() throws Exception {
        // an Ollama-like server: NDJSON without a charset, tags by GET, delete by DELETE, errors as 404 objects
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> requests = new CopyOnWriteArrayList<>();
        server.createContext("/", exchange -> {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            requests.add(request);
            String body = "{\"error\":\"model not found\"}";
            int status = 404;
            if (request.equals("POST /api/generate")) {
                body = "{\"model\":\"m\",\"response\":\"张\",\"done\":false}\n{\"model\":\"m\",\"response\":\"三\",\"done\":true}\n";
                status = 200;
            } else if (request.equals("GET /api/tags") || request.equals("DELETE /api/delete")) {
                body = "{\"models\":[]}";
                status = 200;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            OllamaClientUtil client = new OllamaClientUtil.Builder().setBaseUrl(url).build();
            assertTrue(client.listModels().has("models"));
            client.deleteModel("m");
            assertTrue(requests.contains("DELETE /api/delete"), requests.toString());
            assertThrows(IOException.class, () -> client.embeddings("m", "p"));

            StringBuilder text = new StringBuilder();
            CompletableFuture<Exception> chatError = new CompletableFuture<>();
            CompletableFuture<Void> generated = new CompletableFuture<>();
            client.generateStream("m", "p", null, new OllamaClientUtil.StreamCallback<OllamaClientUtil.GenerateResponse>() {
                public void onChunk(OllamaClientUtil.GenerateResponse response) { text.append(response.getResponse()); }
                public void onError(Exception e) { generated.completeExceptionally(e); }
                public void onComplete() { generated.complete(null); }
            });
            client.chatStream("m", Collections.emptyList(), null, new OllamaClientUtil.StreamCallback<OllamaClientUtil.ChatResponse>() {
                public void onChunk(OllamaClientUtil.ChatResponse response) { }
                public void onError(Exception e) { chatError.complete(e); }
                public void onComplete() { chatError.complete(null); }
            });
            generated.get(10, TimeUnit.SECONDS);
            assertEquals("张三", text.toString());
            assertTrue(chatError.get(10, TimeUnit.SECONDS) != null);

            // the streaming client hands its callback the joined text, and keeps each timeout's own unit
            OllamaStreamClient.OllamaConfig config = new OllamaStreamClient.OllamaConfig(url + "/api/generate")
                    .setConnectTimeout(5, TimeUnit.SECONDS).setReadTimeout(5000, TimeUnit.MILLISECONDS);
            assertEquals(5000, config.getConnectTimeoutMillis());
            CompletableFuture<String> completed = new CompletableFuture<>();
            new OllamaStreamClient(config).getStreamingResponse(new OllamaStreamClient.OllamaRequest("m", "p"), new OllamaStreamClient.ResponseCallback() {
                public void onPartialResponse(String partialResponse) { }
                public void onCompleteResponse(OllamaStreamClient.OllamaResponse completeResponse) { completed.complete(completeResponse.getResponse()); }
                public void onError(Exception e) { completed.completeExceptionally(e); }
            });
            assertEquals("张三", completed.get(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void deepSeekWorkflowPrintsTheAnswer() {
        System.setProperty("deepseek.url", "http://127.0.0.1:" + llm.getPort() + "/api/chat/completions");
        String text = printedBy(() -> DeepSeekFullWorkflow.main(new String[0]));
        assertTrue(text.contains("=== 完整提取结果 ==="), text);
        assertTrue(text.contains("[]"), text);
    }
}
