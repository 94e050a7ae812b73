package com.priratia.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

/**
 * GET /files/&lt;path&gt;: a file of the server's files folder, whole or the byte range asked for.
 */
public class FileHandler implements HttpHandler {

    private final AppServer server;

    public FileHandler(AppServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File root = server.getFilesDir().getCanonicalFile();
        File file = new File(root, Exchanges.subPath(exchange)).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath())) {
            Exchanges.sendText(exchange, 404, "text/plain", "Not found");
            return;
        }
        Exchanges.sendFile(exchange, file);
    }
}
