package com.priratia.standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The app-update server (stand-in part of AppServer).
 * GET /app/version answers {"status":"SUCCEED","detail":{..}} with the latest app version from
 * the files folder's app/version.json (the AppVersionInfo fields, and "file", the APK's name in
 * app/). detail.url is where the APK is served (/files/app/..) and detail.versionSize its length.
 * Without version.json, or for any other request: {"status":"FAILED"}.
 */
public class AppUpdateHandler implements HttpHandler {

    private final AppServer server;

    public AppUpdateHandler(AppServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File versionFile = new File(server.getFilesDir(), "app/version.json");
        JsonObject answer = new JsonObject();
        if (!"version".equals(Exchanges.subPath(exchange)) || !versionFile.isFile()) {
            answer.addProperty("status", "FAILED");
            Exchanges.sendJson(exchange, 404, answer);
            return;
        }
        JsonObject detail = JsonParser.parseString(new String(Files.readAllBytes(versionFile.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        if (detail.has("file")) {
            String file = detail.remove("file").getAsString();
            detail.addProperty("url", Exchanges.baseUrl(exchange) + "/files/app/" + file);
            detail.addProperty("versionSize", new File(server.getFilesDir(), "app/" + file).length());
        }
        answer.addProperty("status", "SUCCEED");
        answer.add("detail", detail);
        Exchanges.sendJson(exchange, 200, answer);
    }
}
