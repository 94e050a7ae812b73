package com.priratia.standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The map update (NDS) server, at TokenHandler.MAP_UPDATE_PATH, which the native map-update
 * engine talks to. Every request needs "Authorization: Bearer &lt;access token&gt;" with a token
 * the token server issued and whose binding still stands (401 otherwise).
 * <ul>
 * <li>GET versions: the files folder's mu/versions.json, {"version":n,"versionName":..,
 * "regions":[{"urId":..,"size":..},..]}.</li>
 * <li>GET package/&lt;urId&gt;: the region's package of the current version, size bytes, from
 * the byte a Range header names (206). Packages are built once into the store folder's
 * mu-packages. They are sent at most standin.server.mu.bytesPerSecond bytes a second (default
 * 1000000; 0 for no limit), as a network would.</li>
 * </ul>
 */
public class MapUpdateHandler implements HttpHandler {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private final AppServer server;
    private final long bytesPerSecond = Long.getLong("standin.server.mu.bytesPerSecond", 1000000);

    public MapUpdateHandler(AppServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        if (!server.handler(TokenHandler.class).isAccessTokenValid(token)) {
            Exchanges.sendText(exchange, 401, "text/plain", "Access token refused");
            return;
        }
        File versionsFile = new File(server.getFilesDir(), "mu/versions.json");
        String path = Exchanges.subPath(exchange);
        if (path.equals("versions")) {
            Exchanges.sendFile(exchange, versionsFile);
            return;
        }
        JsonObject versions = JsonParser.parseString(
                new String(Files.readAllBytes(versionsFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject region = null;
        for (JsonElement element : versions.getAsJsonArray("regions")) {
            if (path.equals("package/" + element.getAsJsonObject().get("urId").getAsInt())) {
                region = element.getAsJsonObject();
            }
        }
        if (region == null) {
            Exchanges.sendText(exchange, 404, "text/plain", "No such package");
            return;
        }
        sendPackage(exchange, buildPackage(region.get("urId").getAsInt(), versions.get("version").getAsInt(),
                region.get("size").getAsInt()));
    }

    /**
     * The package file of a region and version, written the first time it is asked for.
     */
    private synchronized File buildPackage(int urId, int version, int size) throws IOException {
        File file = new File(server.storeDir("mu-packages"), urId + "_" + version + ".nds");
        if (file.length() != size) {
            byte[] data = new byte[size];
            new Random(urId * 31L + version).nextBytes(data);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
        }
        return file;
    }

    private void sendPackage(HttpExchange exchange, File file) throws IOException {
        long length = file.length();
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        if (matcher != null && matcher.matches()) {
            start = Long.parseLong(matcher.group(1));
            if (start >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, length - start);
        long began = System.currentTimeMillis();
        long sent = 0;
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                out.flush();
                sent += count;
                long due = bytesPerSecond <= 0 ? 0 : sent * 1000 / bytesPerSecond - (System.currentTimeMillis() - began);
                if (due > 0) {
                    try {
                        Thread.sleep(due);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }
}
