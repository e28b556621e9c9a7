/*
 * Replacement back end (stand-in for the app's server, which can't be had): a small HTTP server on
 * the JDK's HttpServer, loopback only. It stores what the app sends and answers from what it
 * stored: requests to services/rest/<module>/<action> go to a handler written for the actions
 * that need code (Accounts, Companies, Chats, Tasks, Projects, Flows, Folders, Crm, Payments),
 * or to the generic store operations that routes.tsv names for the action. The chat gateway
 * (Gateway) runs in the same program, and WebPages serves the web pages under mobile/.
 *
 * Start alone: mvn -q -B test-compile exec:java -Dexec.mainClass=stubserver.StubServer
 * Settings (system property, then environment): stub.port / STUB_PORT (0 = a free port),
 * stub.gate.port / STUB_GATE_PORT, stub.data / STUB_DATA (the data folder), stub.routes, stub.web (the pages).
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class StubServer {
    public final Store store;
    public final Routes routes;
    public final Gateway gateway;
    public Broker broker;
    private final HttpServer http;
    private final byte[] jwtKey;
    private final Map<String, Handler> handlers = new HashMap<>();

    /** A request: its action, parameters, the caller and the company it acts for. */
    public static class Call {
        public String action;
        public final Map<String, String> params = new LinkedHashMap<>();
        public JSONObject user;
        public String companyId;
        public byte[] file;
        public String fileName;
        public String fileType;

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    public interface Handler {
        JSONObject handle(Call call) throws Exception;
    }

    public StubServer(int port, int gatePort, File data, File routeTable) throws IOException {
        store = new Store(data);
        routes = new Routes(store, routeTable);
        File keyFile = new File(data, "jwt.key");
        if (!keyFile.exists()) {
            Files.write(keyFile.toPath(), Store.newId().getBytes(StandardCharsets.UTF_8));
        }
        jwtKey = Files.readAllBytes(keyFile.toPath());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        store.base(baseUrl());
        http.createContext("/services/rest/", this::serve);
        http.createContext("/files/", this::serveFile);
        http.createContext("/mobile/", exchange -> WebPages.serve(store, exchange, this::userOfJwt));
        http.setExecutor(Executors.newCachedThreadPool());
        gateway = new Gateway(store, gatePort);
        Accounts.register(this);
        Companies.register(this);
        Chats.register(this);
        Tasks.register(this);
        Flows.register(this);
        Projects.register(this);
        Folders.register(this);
        Payments.register(this);
        Crm.register(this);
    }

    public static StubServer start(int port, int gatePort, File data) throws IOException {
        StubServer server = new StubServer(port, gatePort, data, new File(setting("stub.routes", "stubs/server/routes.tsv")));
        server.http.start();
        server.gateway.start();
        server.broker = Broker.start(0, 0);
        return server;
    }

    public void stop() {
        http.stop(0);
        gateway.stop();
        broker.stop();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL the app is pointed at: every request path is relative to it. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void handle(String action, Handler handler) {
        handlers.put(action, handler);
    }

    static String setting(String property, String fallback) {
        String value = System.getProperty(property);
        if (value == null) {
            value = System.getenv(property.toUpperCase().replace('.', '_'));
        }
        return value == null || value.isEmpty() ? fallback : value;
    }

    public static void main(String[] args) throws Exception {
        File data = new File(setting("stub.data", Files.createTempDirectory("stub-data").toString()));
        StubServer server = start(Integer.parseInt(setting("stub.port", "18080")),
                Integer.parseInt(setting("stub.gate.port", "3014")), data);
        System.out.println("STUB_HTTP=" + server.baseUrl());
        System.out.println("STUB_GATE=127.0.0.1:" + server.gateway.gatePort());
        System.out.println("STUB_BROKER=" + server.broker.lookupUrl());
        System.out.println("STUB_DATA=" + data);
    }

    // ---- identity

    public String issueJwt(JSONObject user, String companyId) {
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject(true);
        claims.put("uid", user.getString("id"));
        claims.put("cid", companyId == null ? "" : companyId);
        claims.put("iat", now);
        claims.put("ver", user.getIntValue("jwt_ver"));
        claims.put("exp", now + 30L * 24 * 3600);
        String body = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64(claims.toJSONString().getBytes(StandardCharsets.UTF_8));
        return body + "." + b64(hmac(body));
    }

    private JSONObject userOfJwt(String jwt) {
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(b64(hmac(parts[0] + "." + parts[1])).getBytes(), parts[2].getBytes())) {
            return null;
        }
        JSONObject claims = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        JSONObject user = store.get("users", claims.getString("uid"));
        // A token ends at its expiry, or when the user logs out or changes the password (jwt_ver).
        if (claims.getLongValue("exp") < System.currentTimeMillis() / 1000 || user == null
                || claims.getIntValue("ver") != user.getIntValue("jwt_ver")) {
            return null;
        }
        return user;
    }

    private byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        JSONObject answer;
        String path = exchange.getRequestURI().getPath();
        try {
            Call call = new Call();
            String[] segments = path.replaceFirst("/jsongzip$", "").split("/");
            call.action = segments[segments.length - 1];
            readParams(exchange, call);
            String jwt = exchange.getRequestHeaders().getFirst("X-JSON-WEB-TOKEN");
            call.user = userOfJwt(jwt);
            if (call.user == null && !call.param("user_id").isEmpty()) {
                JSONObject user = store.get("users", call.param("user_id"));
                call.user = user != null && !call.param("token").isEmpty() && call.param("token").equals(user.getString("token")) ? user : null;
            }
            call.companyId = exchange.getRequestHeaders().getFirst("CUSTOM-COMPANY-ID");
            if (call.companyId == null || call.companyId.isEmpty()) {
                call.companyId = !call.param("company_id").isEmpty() ? call.param("company_id")
                        : call.user == null ? "" : call.user.getString("company_id");
            }
            Handler handler = handlers.get(call.action);
            if (call.user == null && !Accounts.OPEN.contains(call.action)) {
                answer = failure("60004");
            } else {
                // One request at a time changes the store: handlers read, change and save documents.
                synchronized (store) {
                    answer = handler != null ? handler.handle(call) : routes.handle(call);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = failure("SERVER_ERROR");
        }
        byte[] body = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        if (path.endsWith("/jsongzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static JSONObject success(Object data) {
        JSONObject answer = new JSONObject(true);
        answer.put("result", "TRUE");
        answer.put("errorcode", "");
        answer.put("save", "OK");
        if (data != null) {
            answer.put("data", data);
        }
        return answer;
    }

    public static JSONObject failure(String code) {
        JSONObject answer = new JSONObject(true);
        answer.put("result", "FALSE");
        answer.put("errorcode", code);
        return answer;
    }

    private void readParams(HttpExchange exchange, Call call) throws IOException {
        decodeForm(exchange.getRequestURI().getRawQuery(), call.params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            Multipart.parse(body, type.substring(type.indexOf("boundary=") + 9), call);
        } else if (body.length > 0) {
            decodeForm(new String(body, StandardCharsets.UTF_8), call.params);
        }
    }

    private static void decodeForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Keeps an uploaded file under <data>/files/<id> and answers where it can be fetched. */
    public JSONObject saveFile(Call call, String baseUrl) throws IOException {
        if (call.file == null) {
            return failure("NO_FILE");
        }
        String id = Store.newId();
        File folder = new File(store.dir(), "files");
        folder.mkdirs();
        Files.write(new File(folder, id).toPath(), call.file);
        String name = new File(call.fileName == null ? "file" : call.fileName.replace('\\', '/')).getName();
        JSONObject doc = new JSONObject(true);
        doc.put("id", id);
        doc.put("name", name);
        // the name in the address is escaped (a space as %20), so that any downloader can open it
        doc.put("url", baseUrl + "files/" + id + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
        doc.put("size", call.file.length);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(call.file));
        doc.put("width", image == null ? 0 : image.getWidth());
        doc.put("height", image == null ? 0 : image.getHeight());
        doc.put("user_id", call.user.getString("id"));
        store.put("files", doc);
        return doc;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String[] segments = exchange.getRequestURI().getPath().split("/");
        File file = segments.length > 2 ? new File(new File(store.dir(), "files"), segments[2].replaceAll("[^0-9a-f]", "")) : null;
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The user as the app sees it: without the password's hash. */
    public static JSONObject profile(JSONObject user) {
        JSONObject profile = user.clone();
        profile.remove("password_hash");
        profile.remove("salt");
        profile.remove("jwt_ver");
        return profile;
    }

    static JSONArray array(Object value) {
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        JSONArray array = new JSONArray();
        if (value instanceof List) {
            array.addAll((List<?>) value);
        }
        return array;
    }
}
