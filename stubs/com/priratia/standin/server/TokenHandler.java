package com.priratia.standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The map token server. Both requests are POSTs of
 * {"refreshToken":..,"scope":"Map Update","terinfo":..}.
 * <ul>
 * <li>/token/authorize: a refresh token this server has not seen binds a car (the car got it from
 * its own account); a bound one gets a new access token and a further refresh token of the same
 * binding: {"status":"SUCCEED","accessToken":..,"urlName":..,
 * "authorizationAppRefreshToken":{"refreshToken":..}}. urlName is where the map update server is
 * (MAP_UPDATE_PATH on this server, over HTTP).</li>
 * <li>/token/unbind: ends the binding; all its tokens are refused from then on.</li>
 * </ul>
 * Refusals: {"status":"FAILED","errorCode":..,"errorMessage":..,"errorMessageEng":..}, with
 * errorCode 0601 for the token of an ended binding and 0101 for a request without a token or
 * with another scope.
 */
public class TokenHandler implements HttpHandler {

    /**
     * Path of the map update (NDS) server that authorize hands out.
     */
    public static final String MAP_UPDATE_PATH = "/mapupdate";

    private final SecureRandom random = new SecureRandom();
    private final AppServer server;
    /**
     * Binding number of each refresh and access token ever issued or seen.
     */
    private final Map<String, Integer> refreshTokens = new HashMap<>();
    private final Map<String, Integer> accessTokens = new HashMap<>();
    private final Set<Integer> endedBindings = new HashSet<>();
    private int bindingCount;

    public TokenHandler(AppServer server) {
        this.server = server;
    }

    /**
     * For the handlers that need an access token, e.g. the map update server's.
     */
    public synchronized boolean isAccessTokenValid(String accessToken) {
        Integer binding = accessTokens.get(accessToken);
        return binding != null && !endedBindings.contains(binding);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = Exchanges.subPath(exchange);
        if (!"POST".equals(exchange.getRequestMethod())
                || !(path.equals("authorize") || path.equals("unbind"))) {
            Exchanges.sendJson(exchange, 404, refusal("0101", "Unknown request"));
            return;
        }
        String refreshToken = null;
        String scope = null;
        try {
            JsonObject request = JsonParser.parseString(
                    new String(Exchanges.readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
            refreshToken = text(request.get("refreshToken"));
            scope = text(request.get("scope"));
        } catch (RuntimeException e) {
            // answered below as a request without a token
        }
        JsonObject answer;
        if (refreshToken == null || refreshToken.isEmpty() || !"Map Update".equals(scope)) {
            answer = refusal("0101", "No refresh token for Map Update");
        } else if (path.equals("authorize")) {
            answer = authorize(refreshToken, Exchanges.baseUrl(exchange));
        } else {
            answer = unbind(refreshToken);
        }
        Exchanges.sendJson(exchange, 200, answer);
    }

    private synchronized JsonObject authorize(String refreshToken, String base) {
        Integer binding = refreshTokens.get(refreshToken);
        if (binding == null) {
            binding = ++bindingCount;
            refreshTokens.put(refreshToken, binding);
        }
        if (endedBindings.contains(binding)) {
            return refusal("0601", "The car is no longer bound");
        }
        String accessToken = newToken();
        String nextRefreshToken = newToken();
        accessTokens.put(accessToken, binding);
        refreshTokens.put(nextRefreshToken, binding);
        JsonObject appRefreshToken = new JsonObject();
        appRefreshToken.addProperty("refreshToken", nextRefreshToken);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "SUCCEED");
        answer.addProperty("accessToken", accessToken);
        answer.addProperty("urlName", "http://127.0.0.1:" + server.getHttpPort() + MAP_UPDATE_PATH);
        answer.add("authorizationAppRefreshToken", appRefreshToken);
        return answer;
    }

    private synchronized JsonObject unbind(String refreshToken) {
        Integer binding = refreshTokens.get(refreshToken);
        if (binding == null || endedBindings.contains(binding)) {
            return refusal("0601", "The car is not bound");
        }
        endedBindings.add(binding);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "SUCCEED");
        return answer;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    private static String text(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonObject refusal(String errorCode, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "FAILED");
        answer.addProperty("errorCode", errorCode);
        answer.addProperty("errorMessage", message);
        answer.addProperty("errorMessageEng", message);
        return answer;
    }
}
