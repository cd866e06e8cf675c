// Stand-in for an LLM server (Ollama, OpenAI-style, Claude) answering from the prompt (see the class comment).
package com.zenrovo.stubs.llm;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for an LLM server, for runs and tests on a machine with no model. It speaks four
 * protocols on one port: Ollama {@code POST /api/generate} (one NDJSON line with
 * {@code "done":true}) and {@code POST /api/chat}, OpenAI-style {@code .../chat/completions}, and
 * Claude {@code POST /v1/messages}.
 * <p>
 * The answer is computed from the prompt, not canned: the concept names are taken from the
 * prompt's {@code - } lines (bare, or inside {@code SemanticQuestionVo(content=NAME, ...)}), the
 * document text is rebuilt from whichever of the mark service's four prompt formats the prompt
 * carries (pageContent {@code i:c,}, pagePosition {@code i:c:x:y,}, pageLine {@code N:line} under
 * {@code 第N页}, pageBlock JSON blocks), and every {@code NAME：value} or {@code NAME: value} in
 * that text gives one item {@code {concept, start_index, end_index, content}} (plus {@code line}
 * for pageLine, {@code id} and {@code pageId} for pageBlock). Nothing found gives {@code []}.
 * <p>
 * Start: {@code java -cp stubs/target/stubs-1.0.0.jar:<gson jar> com.zenrovo.stubs.llm.LlmServer [port]}
 * (default port 11434).
 */
public class LlmServer {

    private static final Gson GSON = new Gson();

    private static final Pattern VO_CONCEPT = Pattern.compile("SemanticQuestionVo\\(content=([^,)]*)");

    private static final Pattern PAGE_HEADER = Pattern.compile("^第\\d+页$");

    private static final Pattern LINE_ROW = Pattern.compile("^(\\d+):(.*)$");

    private static final Pattern POSITION = Pattern.compile("^:-?[\\d.]+:-?[\\d.]+");

    private static final String VALUE_END = "\n，。；;,、 \t";

    private final HttpServer server;

    public LlmServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        LlmServer server = new LlmServer(args.length > 0 ? Integer.parseInt(args[0]) : 11434);
        server.start();
        System.out.println("LLM stand-in listening on http://127.0.0.1:" + server.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String model = request.has("model") ? request.get("model").getAsString() : "stand-in";
        JsonObject response = new JsonObject();
        response.addProperty("model", model);
        if (path.equals("/api/generate")) {
            response.addProperty("response", answer(request.get("prompt").getAsString()));
            response.addProperty("done", true);
        } else if (path.equals("/api/chat")) {
            response.add("message", assistantMessage(answer(lastUserText(request))));
            response.addProperty("done", true);
        } else if (path.endsWith("/chat/completions")) {
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            String prompt = lastUserText(request);
            String answer = answer(prompt);
            choice.add("message", assistantMessage(answer));
            choice.addProperty("finish_reason", "stop");
            JsonArray choices = new JsonArray();
            choices.add(choice);
            response.add("choices", choices);
            JsonObject usage = new JsonObject();
            usage.addProperty("prompt_tokens", prompt.length());
            usage.addProperty("completion_tokens", answer.length());
            usage.addProperty("total_tokens", prompt.length() + answer.length());
            response.add("usage", usage);
        } else if (path.equals("/v1/messages")) {
            JsonObject text = new JsonObject();
            text.addProperty("type", "text");
            text.addProperty("text", answer(lastUserText(request)));
            JsonArray content = new JsonArray();
            content.add(text);
            response.addProperty("type", "message");
            response.addProperty("role", "assistant");
            response.add("content", content);
            response.addProperty("stop_reason", "end_turn");
        } else {
            send(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        // Ollama's generate endpoint streams NDJSON: one line per chunk, here the only chunk
        send(exchange, 200, GSON.toJson(response) + "\n");
    }

    private static JsonObject assistantMessage(String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", content);
        return message;
    }

    private static String lastUserText(JsonObject request) {
        String text = "";
        for (JsonElement element : request.getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            if (!"user".equals(message.get("role").getAsString())) {
                continue;
            }
            JsonElement content = message.get("content");
            if (content.isJsonPrimitive()) {
                text = content.getAsString();
            } else {
                StringBuilder sb = new StringBuilder();
                for (JsonElement block : content.getAsJsonArray()) {
                    if (block.getAsJsonObject().has("text")) {
                        sb.append(block.getAsJsonObject().get("text").getAsString());
                    }
                }
                text = sb.toString();
            }
        }
        return text;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The JSON array answer for one prompt.
     */
    static String answer(String prompt) {
        List<String> concepts = concepts(prompt);
        JsonArray items = new JsonArray();
        JsonArray blocks = blocks(prompt);
        if (blocks != null) {
            for (JsonElement element : blocks) {
                JsonObject block = element.getAsJsonObject();
                for (JsonObject item : find(block.get("txt").getAsString(), concepts)) {
                    item.add("id", block.get("id"));
                    item.add("pageId", block.get("pageId"));
                    items.add(item);
                }
            }
            return GSON.toJson(items);
        }
        List<String[]> rows = lineRows(prompt);
        if (!rows.isEmpty()) {
            for (String[] row : rows) {
                for (JsonObject item : find(row[1], concepts)) {
                    item.addProperty("line", row[0]);
                    items.add(item);
                }
            }
            return GSON.toJson(items);
        }
        List<String[]> chars = indexedChars(prompt);
        StringBuilder text = new StringBuilder();
        for (String[] c : chars) {
            text.append(c[1]);
        }
        for (JsonObject item : find(text.toString(), concepts)) {
            // Positions in the rebuilt text map back to the prompt's own indices
            item.addProperty("start_index", Integer.parseInt(chars.get(item.get("start_index").getAsInt())[0]));
            item.addProperty("end_index", Integer.parseInt(chars.get(item.get("end_index").getAsInt())[0]));
            items.add(item);
        }
        return GSON.toJson(items);
    }

    static List<String> concepts(String prompt) {
        Set<String> names = new LinkedHashSet<>();
        Matcher vo = VO_CONCEPT.matcher(prompt);
        while (vo.find()) {
            names.add(vo.group(1).trim());
        }
        for (String line : prompt.split("\n")) {
            if (line.startsWith("- ") && !line.contains("SemanticQuestionVo(")) {
                names.add(line.substring(2).trim());
            }
        }
        names.remove("");
        return new ArrayList<>(names);
    }

    /**
     * Every {@code NAME：value} / {@code NAME: value} in text; indices are positions in text, end
     * inclusive.
     */
    static List<JsonObject> find(String text, List<String> concepts) {
        List<JsonObject> items = new ArrayList<>();
        for (String concept : concepts) {
            int from = 0;
            int at;
            while ((at = text.indexOf(concept, from)) >= 0) {
                from = at + concept.length();
                int start = from;
                if (start >= text.length() || (text.charAt(start) != '：' && text.charAt(start) != ':')) {
                    continue;
                }
                start++;
                while (start < text.length() && text.charAt(start) == ' ') {
                    start++;
                }
                int end = start;
                while (end < text.length() && VALUE_END.indexOf(text.charAt(end)) < 0 && !startsLabel(text, end, concepts)) {
                    end++;
                }
                if (end > start) {
                    JsonObject item = new JsonObject();
                    item.addProperty("concept", concept);
                    item.addProperty("start_index", start);
                    item.addProperty("end_index", end - 1);
                    item.addProperty("content", text.substring(start, end));
                    items.add(item);
                }
            }
        }
        return items;
    }

    private static boolean startsLabel(String text, int at, List<String> concepts) {
        for (String concept : concepts) {
            int after = at + concept.length();
            if (text.startsWith(concept, at) && after < text.length() && (text.charAt(after) == '：' || text.charAt(after) == ':')) {
                return true;
            }
        }
        return false;
    }

    /**
     * pageBlock: the JSON array of text blocks between {@code ```json} and {@code ```}.
     */
    private static JsonArray blocks(String prompt) {
        int start = prompt.indexOf("```json");
        while (start >= 0) {
            int end = prompt.indexOf("```", start + 7);
            if (end < 0) {
                return null;
            }
            try {
                JsonElement json = JsonParser.parseString(prompt.substring(start + 7, end).trim());
                if (json.isJsonArray() && json.getAsJsonArray().size() > 0
                        && json.getAsJsonArray().get(0).isJsonObject() && json.getAsJsonArray().get(0).getAsJsonObject().has("txt")) {
                    return json.getAsJsonArray();
                }
            } catch (RuntimeException notBlocks) {
                // not the block array: look further
            }
            start = prompt.indexOf("```json", end + 3);
        }
        return null;
    }

    /**
     * pageLine: {@code N:line} rows that follow a {@code 第N页} header.
     */
    private static List<String[]> lineRows(String prompt) {
        List<String[]> rows = new ArrayList<>();
        boolean inPage = false;
        for (String line : prompt.split("\n")) {
            if (PAGE_HEADER.matcher(line).matches()) {
                inPage = true;
                continue;
            }
            Matcher row = LINE_ROW.matcher(line);
            if (inPage && row.matches()) {
                rows.add(new String[]{row.group(1), row.group(2)});
            } else {
                inPage = false;
            }
        }
        return rows;
    }

    /**
     * pageContent {@code i:c,...} or pagePosition {@code i:c:x:y,...}: the first prompt line that
     * is wholly such a list, as (index, character) pairs.
     */
    private static List<String[]> indexedChars(String prompt) {
        for (String line : prompt.split("\n")) {
            List<String[]> chars = parseIndexed(line);
            if (chars != null && !chars.isEmpty()) {
                return chars;
            }
        }
        return new ArrayList<>();
    }

    private static List<String[]> parseIndexed(String line) {
        List<String[]> chars = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            int digits = i;
            while (digits < line.length() && Character.isDigit(line.charAt(digits))) {
                digits++;
            }
            if (digits == i || digits + 1 >= line.length() || line.charAt(digits) != ':') {
                return null;
            }
            int charEnd = line.offsetByCodePoints(digits + 1, 1);
            String index = line.substring(i, digits);
            String c = line.substring(digits + 1, charEnd);
            i = charEnd;
            // pagePosition adds :x:y after the character
            Matcher position = POSITION.matcher(line.substring(i));
            if (position.find()) {
                i += position.end();
            }
            if (i < line.length()) {
                if (line.charAt(i) != ',') {
                    return null;
                }
                i++;
            }
            chars.add(new String[]{index, c});
        }
        return chars;
    }
}
