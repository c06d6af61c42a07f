/*
 * Stand-in for the app's own server, which cannot be had: a small HTTP server on 127.0.0.1 (the JDK's
 * com.sun.net.httpserver) that answers the endpoints of app.ApiUrls in the JSON shapes the app's beans
 * parse. Answers come from the requests and from what earlier requests stored. Each business module
 * registers its endpoints in a class of its own (see MODULES); tests and the start command run it
 * in-process and point the app's base URL at it.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class Backend {

    /**
     * Module classes with a constructor taking the Backend, each registering its own endpoints; a name whose class
     * is not there is passed over.
     */
    private static final String[] MODULES = {"backend.AccountApi", "backend.SharedApi", "backend.MineApi",
            "backend.FlightApi", "backend.IntlFlightApi", "backend.HotelApi", "backend.TrainApi", "backend.CarApi",
            "backend.ReceptionApi", "backend.BusApi", "backend.ExpressApi", "backend.FlashApi", "backend.JdApi",
            "backend.InvoiceApi", "backend.ApprovalApi"};

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private static Backend instance;

    /** Answers a call: returns the data of a success reply, or throws Reply for anything else. */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.parts = path.split("/");
            this.handler = handler;
        }
    }

    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    /** Signed-in users by token. */
    public final Map<String, JsonObject> usersByToken = new ConcurrentHashMap<>();
    /** Users by cell phone number. */
    public final Map<String, JsonObject> usersByCell = new ConcurrentHashMap<>();
    private final Map<String, Object> modules = new HashMap<>();

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("backend.port", 0)), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::serve);
        for (String name : MODULES) {
            try {
                modules.put(name, Class.forName(name).getConstructor(Backend.class).newInstance(this));
            } catch (ClassNotFoundException e) {
                // that module has no endpoints yet
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
        server.start();
    }

    /** The one running server of this JVM (class loader), started on first use. */
    public static synchronized Backend get() {
        if (instance == null) {
            try {
                instance = new Backend();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /** A seed data file of stubs/server/data (cities, stations, a schedule ...), parsed as JSON. */
    public static JsonElement data(String name) {
        try (java.io.Reader r = new java.io.InputStreamReader(new java.io.FileInputStream(dataFile(name)),
                StandardCharsets.UTF_8)) {
            return new JsonParser().parse(r);
        } catch (IOException e) {
            throw new IllegalStateException(name, e);
        }
    }

    /** A file of stubs/server/data (a seed file, an ad image ...). */
    public static java.io.File dataFile(String name) {
        return new java.io.File(System.getProperty("backend.data", "stubs/server/data"), name);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @SuppressWarnings("unchecked")
    public <T> T module(Class<T> type) {
        return (T) modules.get(type.getName());
    }

    /** Registers a handler; path segments written ":name" match anything and are read with call.var(name). */
    public void on(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Call call = new Call(this, ex);
            Route route = match(call);
            if (route == null) {
                reply = new Reply(404, Reply.body(404, "no such endpoint: " + ex.getRequestMethod() + " " + call.path, null));
            } else {
                Object data = route.handler.handle(call);
                reply = data instanceof Reply ? (Reply) data : Reply.ok(data);
            }
        } catch (Reply r) {
            reply = r;
        } catch (Exception e) {
            reply = new Reply(500, Reply.body(500, String.valueOf(e), null));
        }
        byte[] out = reply.bytes != null ? reply.bytes : reply.text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Route match(Call call) {
        String[] parts = call.path.split("/");
        for (Route r : routes) {
            if (!r.method.equals(call.method) || r.parts.length != parts.length) {
                continue;
            }
            Map<String, String> vars = new HashMap<>();
            boolean ok = true;
            for (int i = 0; i < parts.length && ok; i++) {
                if (r.parts[i].startsWith(":")) {
                    vars.put(r.parts[i].substring(1), parts[i]);
                } else {
                    ok = r.parts[i].equals(parts[i]);
                }
            }
            if (ok) {
                call.vars.putAll(vars);
                return r;
            }
        }
        return null;
    }

    /** One request: its method, path (without the leading slash), parameters, JSON body and caller. */
    public static final class Call {
        public final Backend backend;
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> vars = new HashMap<>();
        public final JsonElement json;
        public final String token;

        Call(Backend backend, HttpExchange ex) throws IOException {
            this.backend = backend;
            this.method = ex.getRequestMethod();
            // a path starting "//" reads as an authority: it belongs to the path
            URI uri = ex.getRequestURI();
            this.path = ((uri.getAuthority() == null ? "" : uri.getAuthority()) + uri.getPath()).replaceFirst("^/+", "");
            parse(ex.getRequestURI().getRawQuery());
            String body = read(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.contains("json") && !body.isEmpty()) {
                json = new JsonParser().parse(body);
                if (json.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                        if (e.getValue().isJsonPrimitive()) {
                            params.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            } else {
                json = null;
                parse(body);
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            token = auth != null && auth.startsWith("Token token=") ? auth.substring("Token token=".length()) : null;
        }

        private void parse(String raw) throws IOException {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
                String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
                params.put(k, v);
            }
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }

        public String param(String name) {
            return params.get(name);
        }

        /** A parameter the call must send; a reply with code 422 otherwise. */
        public String need(String name) {
            String v = params.get(name);
            if (v == null || v.isEmpty()) {
                throw Reply.error(422, "缺少参数 " + name);
            }
            return v;
        }

        public String var(String name) {
            return vars.get(name);
        }

        /** The signed-in caller; HTTP 401 for a missing or unknown token. */
        public JsonObject user() {
            JsonObject u = token == null ? null : backend.usersByToken.get(token);
            if (u == null) {
                throw new Reply(401, Reply.body(401, "登录已过期，请重新登录", null));
            }
            return u;
        }
    }

    /** A reply other than plain success data, thrown or returned by handlers. */
    public static final class Reply extends RuntimeException {
        final int status;
        final String text;
        byte[] bytes;
        String contentType = "application/json; charset=utf-8";

        Reply(int status, String text) {
            super(null, null, false, false);
            this.status = status;
            this.text = text;
        }

        static String body(int code, String message, Object data) {
            JsonObject o = new JsonObject();
            o.addProperty("code", code);
            o.addProperty("message", message);
            if (code != 0) {
                o.addProperty("error", message);
            }
            o.add("data", GSON.toJsonTree(data));
            return GSON.toJson(o);
        }

        public static Reply ok(Object data) {
            return new Reply(200, body(0, "success", data));
        }

        /** HTTP 200 with a non-zero body code: the app shows the message. */
        public static Reply error(int code, String message) {
            return new Reply(200, body(code, message, null));
        }

        public static Reply html(String html) {
            Reply r = new Reply(200, html);
            r.contentType = "text/html; charset=utf-8";
            return r;
        }

        /** A file's bytes as they are, of the given type. */
        public static Reply file(java.io.File file, String contentType) throws IOException {
            Reply r = new Reply(200, "");
            r.bytes = java.nio.file.Files.readAllBytes(file.toPath());
            r.contentType = contentType;
            return r;
        }
    }
}
