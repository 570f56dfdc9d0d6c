/*
 * Stand-in for the platform's servers (gate, tonic, BI and images), which are a game's servers and
 * are not rebuilt: a small HTTP server on 127.0.0.1 for the tests and the example, seeded from a JSON
 * of the run's own. Every answer is computed from the request and the server's state; the requests
 * it handles are kept and printed.
 */
package com.valdaria.weme.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class PlatformServer {
    private static final Pattern TONIC = Pattern.compile(
            "/tonic/(\\w+)/(?:\\w+/)?[\\d.]+/(\\w+)(?:/games/([^/]+))?(?:/playerkeys/([^/]+))?");

    private final HttpServer server;
    private final JSONObject seed;
    private final Map<String, String> players = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private int nextPlayer = 1;

    private PlatformServer(String seedJson) throws IOException {
        seed = (JSONObject) JSONValue.parse(seedJson);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on a free port of 127.0.0.1. */
    public static PlatformServer start(String seedJson) throws IOException {
        return new PlatformServer(seedJson);
    }

    public void stop() {
        server.stop(0);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The seed, live: a run may change the status or the promotions. */
    public JSONObject seed() {
        return seed;
    }

    /** The requests handled so far, as "METHOD path?query body". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body;
        synchronized (this) {
            requests.add(line);
        }
        System.out.println("platform: " + line);
        try {
            if (path.startsWith("/images/")) {
                InputStream image = PlatformServer.class.getResourceAsStream("/platform/" + path.substring(8));
                if (image == null) {
                    answer(exchange, 404, error(268435458, "no image"));
                } else {
                    send(exchange, 200, image.readAllBytes());
                }
            } else if (path.equals("/gate")) {
                answer(exchange, 200, gate());
            } else if (path.startsWith("/tonic/service/")) {
                JSONObject request = (JSONObject) JSONValue.parse(body);
                JSONObject header = new JSONObject();
                header.put("uri", path.substring(15));
                header.put("requestHeader", request.get("header"));
                JSONObject reply = new JSONObject();
                reply.put("header", header);
                reply.put("body", request.get("param"));
                answer(exchange, 200, reply);
            } else if (path.startsWith("/tonic/")) {
                Matcher m = TONIC.matcher(path);
                if (!m.matches()) {
                    answer(exchange, 404, error(268435458, "unknown request"));
                } else {
                    tonic(exchange, m.group(1), m.group(2), m.group(3), m.group(4), (JSONObject) JSONValue.parse(body));
                }
            } else {
                answer(exchange, 200, new JSONObject());
            }
        } catch (RuntimeException e) {
            answer(exchange, 400, error(268435458, e.toString()));
        }
    }

    private JSONObject gate() {
        JSONObject domain = new JSONObject();
        domain.put("gameId", seed.get("gameId"));
        JSONObject client = new JSONObject();
        client.put("status", seed.get("status"));
        client.put("message", seed.get("message"));
        JSONObject tonic = new JSONObject();
        tonic.put("address", url("/tonic"));
        JSONObject gate = new JSONObject();
        gate.put("gameDomain", domain);
        gate.put("client", client);
        gate.put("tonic", tonic);
        gate.put("refreshInterval", seed.get("refreshInterval"));
        return gate;
    }

    private synchronized void tonic(HttpExchange exchange, String scheme, String action, String game, String key,
            JSONObject body) throws IOException {
        if (game != null && !game.equals(seed.get("gameId"))) {
            answer(exchange, 404, error(268435458, "unknown game " + game));
        } else if (action.equals("login")) {
            JSONObject restriction = (JSONObject) ((JSONObject) seed.get("restricted")).get(body.get("accountId"));
            if (restriction != null) {
                JSONObject reply = error(268435473, "restricted player");
                reply.putAll(restriction);
                answer(exchange, 403, reply);
                return;
            }
            String account = body.get("provider") + ":" + body.get("accountId");
            JSONObject reply = new JSONObject();
            reply.put("firstLogin", !players.containsKey(account));
            players.computeIfAbsent(account, a -> "player" + nextPlayer++);
            reply.put("playerKey", players.get(account));
            answer(exchange, 200, reply);
        } else if (key == null || !players.containsValue(key)) {
            answer(exchange, 401, error(268435457, "unknown player"));
        } else if (scheme.equals("auth") && action.equals("players")) {
            players.values().remove(key);
            answer(exchange, 200, new JSONObject());
        } else if (action.equals("info")) {
            JSONArray exposes = new JSONArray();
            for (Object o : (JSONArray) seed.get("promotions")) {
                JSONObject expose = new JSONObject((JSONObject) o);
                expose.put("imageUrl", url("/images/" + expose.remove("image")));
                exposes.add(expose);
            }
            JSONObject reply = new JSONObject();
            reply.put("actionList", seed.get("actions"));
            reply.put("completeList", new JSONArray());
            reply.put("exposeList", exposes);
            answer(exchange, 200, reply);
        } else {
            answer(exchange, 200, new JSONObject());
        }
    }

    private static JSONObject error(int code, String message) {
        JSONObject error = new JSONObject();
        error.put("code", code);
        error.put("message", message);
        return error;
    }

    private static void answer(HttpExchange exchange, int status, JSONObject reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, status, reply.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
