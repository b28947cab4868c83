/*
 * Stand-in for the app's own backend API, which can't be had here: a small HTTPS server on this
 * machine (localhost, the port that R.string.urlBaseAuth names) that keeps real state (accounts,
 * session tokens, per-user data) and answers each request in the shape the app's own parser reads.
 * It is not part of the app: it is built with the tests, and its catalogue, configuration and
 * partner properties are the data file beside it (catalog.json). Route groups register themselves
 * in ROUTES below, one class each.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {
    public static final Gson GSON = new Gson();

    /** One answer: status, JSON (or other) body, content type and extra headers. */
    public static final class Reply {
        public final int status;
        public final byte[] body;
        public final String type;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        public static Reply json(int status, Object body) {
            String text = body instanceof String ? (String) body : GSON.toJson(body);
            return new Reply(status, text.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        public static Reply ok(Object body) {
            return json(200, body);
        }

        /** The error body the app's ErrorUtils reads: an error code and a message. */
        public static Reply error(int status, int code, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("errorCode", code);
            error.addProperty("errorDetails", message);
            return json(status, error);
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** What a route sees of one request. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, List<String>> requestHeaders;
        public final String body;
        public Matcher match;
        /** The signed-in account that the session token names, or null. */
        public final Account account;

        Call(String method, String path, Map<String, String> query, Map<String, List<String>> headers, String body, Account account) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.requestHeaders = headers;
            this.body = body;
            this.account = account;
        }

        public String group(int i) {
            return match.group(i);
        }

        public JsonObject json() {
            JsonElement element = body == null || body.isEmpty() ? null : JsonParser.parseString(body);
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : requestHeaders.entrySet())
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty())
                    return e.getValue().get(0);
            return null;
        }
    }

    public interface Route {
        Reply handle(Call call) throws IOException;
    }

    /** An account of the replacement: starts unsubscribed; only a test's own call subscribes it. */
    public static final class Account {
        public final String id = UUID.randomUUID().toString();
        public final String email;
        public String password;
        public String firstName;
        public boolean subscribed;
        /** What the modules keep for the account; they serve requests on several threads at once. */
        public final Map<String, Object> data = Collections.synchronizedMap(new HashMap<>());

        public Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    private static final class Entry {
        final String method;
        final Pattern pattern;
        final Route route;

        Entry(String method, Pattern pattern, Route route) {
            this.method = method;
            this.pattern = pattern;
            this.route = route;
        }
    }

    private static Backend instance;

    public final int port;
    /** The base URL the app is pointed at: https://localhost:port/ */
    public final String base;
    public final JsonObject data;
    private final HttpsServer server;
    private final List<Entry> routes = new ArrayList<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, Account> sessions = Collections.synchronizedMap(new HashMap<>());

    /** The replacement of this JVM, started on first use on the port of the system property backend.port. */
    public static synchronized Backend get() {
        if (instance == null) {
            try {
                instance = new Backend(Integer.getInteger("backend.port", 47443));
            } catch (Exception e) {
                throw new IllegalStateException("backend replacement did not start", e);
            }
        }
        return instance;
    }

    private Backend(int port) throws Exception {
        this.port = port;
        this.base = "https://localhost:" + port + "/";
        try (InputStream in = Backend.class.getResourceAsStream("catalog.json")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${base}", base);
            data = JsonParser.parseString(text).getAsJsonObject();
        }
        Startup.register(this);
        Downloads.register(this);
        Web.register(this);
        Store.register(this);
        Providers.register(this);
        Accounts.register(this);
        Favorites.register(this);
        Catalog.register(this);
        Links.register(this);
        Profiles.register(this);
        Library.register(this);
        Playback.register(this);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] secret = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend-tls/server.p12"))) {
            keys.load(in, secret);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, secret);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // "localhost" as this JVM resolves it (a loopback address; jdk.net.hosts.file may pick another one)
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::serve);
        // a thread per exchange: a connection whose client left its request half sent holds only its own
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        // the survey service's host, when the run's hosts file points it at this machine (the
        // certificate names it too); only looked up there, never in the DNS
        if (System.getProperty("jdk.net.hosts.file") != null) {
            InetAddress survey = null;
            try {
                survey = InetAddress.getByName(SURVEY_HOST);
            } catch (java.net.UnknownHostException notListed) {
            }
            if (survey != null && survey.isLoopbackAddress()) {
                HttpsServer surveys = HttpsServer.create(new InetSocketAddress(survey, 443), 0);
                surveys.setHttpsConfigurator(new HttpsConfigurator(tls));
                surveys.createContext("/", this::serve);
                surveys.setExecutor(server.getExecutor());
                surveys.start();
            }
        }
    }

    /** The survey service's host name, in the app's own survey addresses. */
    public static final String SURVEY_HOST = "ethn.io";

    /** Adds a route: method ("*" for any) and a path pattern matched against the whole path. */
    public void route(String method, String regex, Route route) {
        routes.add(new Entry(method, Pattern.compile(regex), route));
    }

    /** Every request received so far, as "METHOD /path?query", in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void clearReceived() {
        received.clear();
    }

    /** True when a request whose "METHOD /path" starts with the given text was received. */
    public boolean saw(String prefix) {
        for (String r : received())
            if (r.startsWith(prefix))
                return true;
        return false;
    }

    /** A test's own call, as the store would: the account becomes subscribed. No request of the app can do this. */
    public void markSubscribed(String email, boolean subscribed) {
        accounts.get(email.toLowerCase()).subscribed = subscribed;
    }

    public Account createAccount(String email, String password) {
        Account account = new Account(email.toLowerCase(), password);
        accounts.put(account.email, account);
        return account;
    }

    /** Issues a session token for the account. */
    public String openSession(Account account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return token;
    }

    public JsonObject section(String name) {
        return data.getAsJsonObject(name);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        received.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(bytes);
        String token = exchange.getRequestHeaders().getFirst("SessionTokenAuthorization");
        Call call = new Call(method, path, query, exchange.getRequestHeaders(), bytes.toString(StandardCharsets.UTF_8),
                token == null ? null : sessions.get(token.trim()));
        Reply reply = null;
        try {
            for (Entry entry : routes) {
                Matcher m = entry.pattern.matcher(path);
                if ((entry.method.equals("*") || entry.method.equals(method)) && m.matches()) {
                    call.match = m;
                    reply = entry.route.handle(call);
                    if (reply != null)
                        break;
                }
            }
            if (reply == null)
                reply = Reply.error(404, 404, "no route for " + method + " " + path);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.error(500, 500, String.valueOf(e));
        }
        if (call.account != null && !reply.headers.containsKey("X-Play-Subscription-State"))
            reply.header("X-Play-Subscription-State", Store.state(call.account));
        if (call.account != null && Store.store(call.account) != null)
            reply.header("X-Play-Subscription-Store", Store.store(call.account));
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet())
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }
}
