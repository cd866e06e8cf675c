/*
 * Base for Spring Boot integration tests running against MockMvc. For each context built,
 * properties points the datasource at a new SQLite file and sets the backup path, both in a
 * timestamped directory under target/. It also starts one LlmServer on a free port and keeps it in
 * a static field shared by all subclasses. Every request helper goes through call, which adds the
 * bearer token, serialises a JSON body and parses the answer. login and admin supply tokens, and
 * defaultModelAtStandIn registers the LlmServer as the default model.
 */
package com.zenrovo.mark.sdk.mark;


import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrovo.stubs.llm.LlmServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * The service on a fresh SQLite file under target/, with the LLM stand-in on a free port.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class MarkTestBase {

    /**
     * One shared ObjectMapper, used both to serialise request bodies and to parse answers.
     */
    protected static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Static so that a single server serves every test class and every context; it is started on
     * first use in properties.
     */
    protected static LlmServer llm;

    @Autowired
    protected MockMvc mvc;

    /**
     * Spring calls this while building a context, so the millisecond suffix gives each newly built
     * context its own database and backup directory.
     */
    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws IOException {
        File dir = new File("target/test-run-" + System.currentTimeMillis());
        dir.mkdirs();
        registry.add("spring.datasource.url", () -> "jdbc:sqlite:" + new File(dir, "mark.db").getPath());
        registry.add("backup.path", () -> new File(dir, "backup").getPath());
        // The null check starts the server only once, even when several contexts are built.
        if (llm == null) {
            // Port 0 lets the server pick a free port, which getPort reports later.
            llm = new LlmServer(0);
            llm.start();
        }
    }

    /**
     * Takes alternating key and value arguments, with keys cast to String; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and LinkedHashMap keeps the keys in argument
     * order in the JSON.
     */
    protected static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Logs in without a token and returns data.token; if the login fails, the missing node gives
     * asText() an empty string.
     */
    protected String login(String username, String password) throws Exception {
        JsonNode body = post("/auth/login", null, map("username", username, "password", password));
        return body.path("data").path("token").asText();
    }

    protected String admin() throws Exception {
        return login("admin", "admin123");
    }

    /**
     * Sends the request (JSON body when given) with the token and returns the parsed answer.
     */
    protected JsonNode call(MockHttpServletRequestBuilder request, String token, Object body) throws Exception {
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body));
        }
        // The answer is decoded as UTF-8 explicitly, since bodies carry Chinese messages and
        // names.
        String text = mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // An empty body becomes a NullNode, so callers can still chain path() without a null
        // check.
        return text.isEmpty() ? JSON.nullNode() : JSON.readTree(text);
    }

    protected JsonNode get(String url, String token) throws Exception {
        return call(MockMvcRequestBuilders.get(url), token, null);
    }

    protected JsonNode post(String url, String token, Object body) throws Exception {
        return call(MockMvcRequestBuilders.post(url), token, body);
    }

    protected JsonNode put(String url, String token, Object body) throws Exception {
        return call(MockMvcRequestBuilders.put(url), token, body);
    }

    protected JsonNode delete(String url, String token) throws Exception {
        return call(MockMvcRequestBuilders.delete(url), token, null);
    }

    /**
     * What a program's main prints to standard output.
     */
    protected static String printedBy(Runnable main) {
        // The original stream is saved and restored in finally, so a main that throws does not
        // leave System.out redirected; autoflush makes sure everything printed reaches the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /**
     * Adds an Ollama model config pointed at the stand-in and makes it the default.
     */
    protected String defaultModelAtStandIn(String token) throws Exception {
        // The nanoTime suffix keeps config names distinct when several tests add a model;
        // "isDefault" 1 makes this one the model that analysis uses.
        JsonNode added = post("/ai/model", token, map("config", map("configName", "stand-in-" + System.nanoTime(),
                "provider", "ollama", "modelName", "stand-in", "apiEndpoint", "http://127.0.0.1:" + llm.getPort(),
                "isDefault", 1, "status", 1)));
        return added.path("data").asText();
    }
}
