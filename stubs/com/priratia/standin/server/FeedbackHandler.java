package com.priratia.standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The feedback server.
 * <ul>
 * <li>POST /upload, multipart/form-data with the picture in part "file": keeps it in the store
 * folder's feedback/files/ and answers {"status":"SUCCEED","detail":{"fileUrl":url}}; GET on that
 * URL (/feedback/files/&lt;name&gt;) gives the picture back.</li>
 * <li>POST /feedback, a JSON object: appends it as one line to feedback/feedback.jsonl and answers
 * {"status":"SUCCEED"}.</li>
 * </ul>
 * Anything else is answered {"status":"FAILED"}.
 */
public class FeedbackHandler implements HttpHandler {

    private static final String FILES = "/feedback/files/";

    private final AppServer server;

    public FeedbackHandler(AppServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (post && path.equals("/upload")) {
            upload(exchange);
        } else if (post && path.equals("/feedback")) {
            submit(exchange);
        } else if (path.startsWith(FILES) && path.indexOf('/', FILES.length()) < 0 && !path.contains("..")) {
            Exchanges.sendFile(exchange, new File(server.storeDir("feedback/files"), path.substring(FILES.length())));
        } else {
            fail(exchange, 404);
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        for (Exchanges.Part part : Exchanges.readMultipart(exchange)) {
            if ("file".equals(part.name) && part.fileName != null) {
                String name = UUID.randomUUID() + "_" + new File(part.fileName).getName();
                try (OutputStream out = new FileOutputStream(new File(server.storeDir("feedback/files"), name))) {
                    out.write(part.data);
                }
                JsonObject detail = new JsonObject();
                detail.addProperty("fileUrl", Exchanges.baseUrl(exchange) + FILES + name);
                JsonObject answer = new JsonObject();
                answer.addProperty("status", "SUCCEED");
                answer.add("detail", detail);
                Exchanges.sendJson(exchange, 200, answer);
                return;
            }
        }
        fail(exchange, 400);
    }

    private void submit(HttpExchange exchange) throws IOException {
        JsonObject feedback;
        try {
            feedback = JsonParser.parseString(new String(Exchanges.readBody(exchange), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (RuntimeException e) {
            fail(exchange, 400);
            return;
        }
        synchronized (this) {
            try (OutputStream out = new FileOutputStream(new File(server.storeDir("feedback"), "feedback.jsonl"), true)) {
                out.write((feedback + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "SUCCEED");
        Exchanges.sendJson(exchange, 200, answer);
    }

    private static void fail(HttpExchange exchange, int code) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "FAILED");
        Exchanges.sendJson(exchange, code, answer);
    }
}
