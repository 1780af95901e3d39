package com.jaltanex.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the JALTANEX web service, which is not part of this project. It serves
 * notification_register.php and notification_payload.php on a free loopback port and computes
 * every answer from an accounts file (stubs/accounts.json by default) and the request.
 */
public final class JaltanexServiceStub {
    public static final Path DEFAULT_DATA = Path.of("stubs", "accounts.json");
    private static final String[] SECTIONS = {"urgent", "expirations", "pending", "review", "promotions"};
    private static final String[] SECTION_TITLES = {"Urgentes", "Vencimientos", "Cobros pendientes", "Para revisar", "Promociones"};

    private final JSONArray accounts;
    private final Map<String, JSONObject> accountsByToken = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    private JaltanexServiceStub(Path dataFile) throws IOException, JSONException {
        accounts = new JSONObject(Files.readString(dataFile)).optJSONArray("accounts");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/prueba/notification_register.php", exchange -> handle(exchange, true));
        server.createContext("/prueba/notification_payload.php", exchange -> handle(exchange, false));
    }

    public static JaltanexServiceStub start(Path dataFile) throws IOException, JSONException {
        JaltanexServiceStub stub = new JaltanexServiceStub(dataFile);
        stub.server.start();
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/prueba/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, boolean register) throws IOException {
        try {
            if (register) register(exchange);
            else payload(exchange);
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    private void register(HttpExchange exchange) throws IOException, JSONException {
        JSONObject account = "POST".equals(exchange.getRequestMethod()) ? accountForCookie(exchange.getRequestHeaders().getFirst("Cookie")) : null;
        if (account == null) {
            reply(exchange, 401, new JSONObject().put("ok", false));
            return;
        }
        String token = exchange.getRequestHeaders().getFirst("X-Jaltanex-Device-Token");
        if (token == null || accountsByToken.get(token) != account) {
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 32; i++) hex.append(String.format("%02x", random.nextInt(256)));
            token = hex.toString();
            accountsByToken.put(token, account);
        }
        reply(exchange, 200, new JSONObject().put("ok", true).put("device_token", token));
    }

    private void payload(HttpExchange exchange) throws IOException, JSONException {
        String token = exchange.getRequestHeaders().getFirst("X-Jaltanex-Device-Token");
        JSONObject account = token == null || !"GET".equals(exchange.getRequestMethod()) ? null : accountsByToken.get(token);
        if (account == null) {
            reply(exchange, 401, new JSONObject().put("ok", false));
            return;
        }
        JSONArray notices = account.optJSONArray("notices");
        if (notices == null) notices = new JSONArray();
        boolean enabled = account.optBoolean("enabled", true);
        JSONObject payload = new JSONObject()
                .put("ok", true)
                .put("enabled", enabled)
                .put("daily_time", account.optString("daily_time", "09:00"))
                .put("should_notify", enabled && notices.length() > 0);
        String plural = notices.length() == 1 ? " aviso" : " avisos";
        if (account.optBoolean("grouped", true)) {
            JSONArray groups = new JSONArray();
            for (int s = 0; s < SECTIONS.length; s++) {
                JSONArray lines = new JSONArray();
                for (int i = 0; i < notices.length(); i++) {
                    JSONObject notice = notices.getJSONObject(i);
                    if (SECTIONS[s].equals(notice.optString("section"))) lines.put(notice.optString("text"));
                }
                if (lines.length() > 0) {
                    groups.put(new JSONObject().put("key", SECTIONS[s]).put("title", SECTION_TITLES[s])
                            .put("count", lines.length()).put("lines", lines));
                }
            }
            payload.put("notification_groups", groups)
                    .put("body", "Tenés " + notices.length() + plural + " en " + groups.length() + " categorías.");
        } else {
            StringBuilder expanded = new StringBuilder();
            for (int i = 0; i < notices.length(); i++) {
                if (i > 0) expanded.append('\n');
                expanded.append(notices.getJSONObject(i).optString("text"));
            }
            payload.put("title", "JALTANEX · " + notices.length() + plural)
                    .put("body", notices.length() > 0 ? notices.getJSONObject(0).optString("text") : "")
                    .put("expanded_body", expanded.toString());
        }
        reply(exchange, 200, payload);
    }

    /** The account whose session cookie is one of the cookies in the header, or null. */
    private JSONObject accountForCookie(String cookieHeader) throws JSONException {
        if (cookieHeader == null || accounts == null) return null;
        for (String cookie : cookieHeader.split(";")) {
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                if (cookie.trim().equals(account.optString("session"))) return account;
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException, JSONException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
