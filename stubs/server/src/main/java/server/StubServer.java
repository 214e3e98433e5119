/*
 * Stand-in for the app's backend (README, "Stand-ins"): the HTTP API that transport/CabApiClient
 * calls, served by the JDK's HTTP server over the state in ServerState (seeded from seed.json).
 * Starts as a program (server.StubServer [port] [seed.json]) or from tests:
 * StubServer s = StubServer.start(8089); ... s.state() ...; s.stop();
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class StubServer {

    public static final int DEFAULT_PORT = 8089;

    static final String JSON_TYPE = "application/json;charset=utf-8";
    static final String TEXT_TYPE = "text/plain;charset=utf-8";

    /** One endpoint: the handler runs with the state locked. */
    interface Handler {
        void handle(Call call) throws IOException;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final boolean auth;
        final Handler handler;

        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.auth = auth;
            this.handler = handler;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final ServerState state;
    private final List<Route> routes = new ArrayList<>();

    private StubServer(int port, String seedJson) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        state = new ServerState("http://localhost:" + http.getAddress().getPort(), seedJson);
        AccountRoutes.register(this, state);
        SetupRoutes.register(this, state);
        SubmitRoutes.register(this, state);
        ExchangeRoutes.register(this, state);
        CrewPaymentRoutes.register(this, state);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
        http.start();
    }

    /** Starts on the port (0 picks a free one) with the seed.json that ships beside this class. */
    public static StubServer start(int port) throws IOException {
        return start(port, null);
    }

    /** Starts on the port with the given seed file, or the bundled seed.json when it is null. */
    public static StubServer start(int port, Path seed) throws IOException {
        String json;
        if (seed != null) {
            json = new String(Files.readAllBytes(seed), StandardCharsets.UTF_8);
        } else {
            try (InputStream in = StubServer.class.getResourceAsStream("/seed.json")) {
                if (in == null) {
                    throw new IOException("seed.json not on the class path");
                }
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return new StubServer(port, json);
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return state.baseUrl();
    }

    public ServerState state() {
        return state;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path seed = args.length > 1 ? Paths.get(args[1]) : null;
        StubServer server = start(port, seed);
        System.out.println("stub server listening on " + server.baseUrl());
    }

    void route(String method, String pathRegex, boolean auth, Handler handler) {
        routes.add(new Route(method, pathRegex, auth, handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange);
        try {
            Route found = null;
            boolean pathKnown = false;
            for (Route route : routes) {
                Matcher m = route.path.matcher(call.path);
                if (m.matches()) {
                    pathKnown = true;
                    if (route.method.equals(call.method)) {
                        found = route;
                        call.matcher = m;
                        break;
                    }
                }
            }
            if (found == null) {
                call.error(pathKnown ? 405 : 404, pathKnown ? "405" : "404", pathKnown ? "Method not allowed" : "No such resource");
            } else {
                synchronized (state) {
                    Integer failure = state.failures.remove(call.path);
                    if (failure != null) {
                        call.error(failure, "1", "Internal server error");
                        return;
                    }
                    if (found.auth) {
                        call.user = state.authenticate(call.header("Authorization"));
                    }
                    if (found.auth && call.user == null) {
                        call.error(401, "3", "Authorization has been denied for this request.");
                    } else {
                        found.handler.handle(call);
                    }
                }
            }
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException | ClassCastException
                 | UnsupportedOperationException | NullPointerException e) {
            // A body that is not what the endpoint takes: invalid input, as the API answers it.
            System.out.println("invalid input: " + e);
            if (call.status == 0) {
                call.error(400, "4", "Invalid input: " + e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (call.status == 0) {
                call.error(500, "1", "Internal server error");
            }
        } finally {
            System.out.println(call.method + " " + call.path + " " + call.status);
            synchronized (state) {
                state.served.add(call.method + " " + call.path);
            }
            exchange.close();
        }
    }

    /** One request and its reply. */
    static final class Call {
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, List<String>> query = new LinkedHashMap<>();
        Matcher matcher;
        ServerState.User user;
        int status;
        private byte[] body;

        Call(HttpExchange exchange) {
            this.exchange = exchange;
            String m = exchange.getRequestMethod();
            // The app's Volley stand-in sends PATCH as a POST that names the method.
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            this.method = override != null ? override.toUpperCase() : m.toUpperCase();
            this.path = exchange.getRequestURI().getRawPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
                }
            }
        }

        static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        String group(int i) {
            return decode(matcher.group(i));
        }

        long longGroup(int i) {
            return Long.parseLong(matcher.group(i));
        }

        String param(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> params(String name) {
            List<String> values = query.get(name);
            return values == null ? new ArrayList<>() : values;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The request body, un-gzipped when it came with Content-Encoding: gzip. */
        byte[] bytes() throws IOException {
            if (body == null) {
                byte[] raw = exchange.getRequestBody().readAllBytes();
                String encoding = header("Content-Encoding");
                if (encoding != null && encoding.trim().equalsIgnoreCase("gzip") && raw.length > 0) {
                    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                        raw = in.readAllBytes();
                    }
                }
                body = raw;
            }
            return body;
        }

        String text() throws IOException {
            return new String(bytes(), StandardCharsets.UTF_8);
        }

        /** The JSON body; an empty body is refused as invalid input. */
        JsonElement json() throws IOException {
            String text = text().trim();
            if (text.isEmpty()) {
                throw new IllegalArgumentException("empty body");
            }
            return Json.parse(text);
        }

        JsonObject jsonObject() throws IOException {
            return json().getAsJsonObject();
        }

        void json(int code, JsonElement element) throws IOException {
            send(code, JSON_TYPE, Json.write(element).getBytes(StandardCharsets.UTF_8));
        }

        void ok(JsonElement element) throws IOException {
            json(200, element);
        }

        void text(int code, String text) throws IOException {
            send(code, TEXT_TYPE, text.getBytes(StandardCharsets.UTF_8));
        }

        void noContent() throws IOException {
            send(204, null, null);
        }

        /** The JSON error form that transport/ErrorHandler reads: {"Code":"..","Message":".."}. */
        void error(int code, String appCode, String message) throws IOException {
            JsonObject error = new JsonObject();
            error.addProperty("Code", appCode);
            error.addProperty("Message", message);
            json(code, error);
        }

        void header(String name, String value) {
            exchange.getResponseHeaders().set(name, value);
        }

        void send(int code, String contentType, byte[] data) throws IOException {
            status = code;
            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
            }
            boolean empty = data == null || data.length == 0;
            exchange.sendResponseHeaders(code, empty ? -1 : data.length);
            if (!empty) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            }
        }
    }
}
