/*
 * Of the regular files in mapconfig whose names end in _digits.extension, the largest number wins,
 * the first listed on ties; the JSON reply carries HTTP 200 even when httpcode is 404.
 */
package com.priratia.standin.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The map configuration server. GET /mu/getconfiguration/?category=..&amp;product=.. answers
 * {"httpcode":200,"details":{"mapconfig":url}} with the URL, under /files/, of the newest file in
 * the files folder's mapconfig/ whose name ends in _&lt;version&gt;.&lt;ext&gt;, or
 * {"httpcode":404} when there is none.
 */
public class MapConfigHandler implements HttpHandler {

    private static final Pattern VERSIONED = Pattern.compile(".*_(\\d+)\\.[^.]+");

    private final AppServer server;

    public MapConfigHandler(AppServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String newest = null;
        long newestVersion = -1;
        File[] files = new File(server.getFilesDir(), "mapconfig").listFiles();
        if (files != null) {
            for (File file : files) {
                Matcher matcher = VERSIONED.matcher(file.getName());
                if (file.isFile() && matcher.matches() && Long.parseLong(matcher.group(1)) > newestVersion) {
                    newestVersion = Long.parseLong(matcher.group(1));
                    newest = file.getName();
                }
            }
        }
        JsonObject answer = new JsonObject();
        if (newest == null) {
            answer.addProperty("httpcode", 404);
        } else {
            JsonObject details = new JsonObject();
            details.addProperty("mapconfig", Exchanges.baseUrl(exchange) + "/files/mapconfig/" + newest);
            answer.addProperty("httpcode", 200);
            answer.add("details", details);
        }
        Exchanges.sendJson(exchange, 200, answer);
    }
}
