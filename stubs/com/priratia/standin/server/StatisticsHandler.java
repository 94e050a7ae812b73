/*
 * Appends each posted JSON object for poi, mapup or walk as one line under one lock per handler;
 * any other method, kind or body gets FAILED with HTTP 400.
 */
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

/**
 * The user-statistics server (stand-in part of AppServer).
 * POST /userbehavior/{poi,mapup,walk} with a JSON object: appends it as one line to the store
 * folder's userbehavior/&lt;kind&gt;.jsonl and answers {"status":"SUCCEED"}; anything else
 * {"status":"FAILED"}.
 */
public class StatisticsHandler implements HttpHandler {

    private final AppServer server;

    public StatisticsHandler(AppServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String kind = Exchanges.subPath(exchange);
        JsonObject answer = new JsonObject();
        JsonObject data = null;
        if ("POST".equals(exchange.getRequestMethod()) && kind.matches("poi|mapup|walk")) {
            try {
                data = JsonParser.parseString(new String(Exchanges.readBody(exchange), StandardCharsets.UTF_8))
                        .getAsJsonObject();
            } catch (RuntimeException e) {
                data = null;
            }
        }
        if (data == null) {
            answer.addProperty("status", "FAILED");
            Exchanges.sendJson(exchange, 400, answer);
            return;
        }
        synchronized (this) {
            try (OutputStream out = new FileOutputStream(new File(server.storeDir("userbehavior"), kind + ".jsonl"), true)) {
                out.write((data + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        answer.addProperty("status", "SUCCEED");
        Exchanges.sendJson(exchange, 200, answer);
    }
}
