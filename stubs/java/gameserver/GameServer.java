/*
 * Stand-in for the game's server (not rebuilt here): a small HTTPS server on 127.0.0.1 that
 * speaks the SDK's protocol as the native library defines it. It makes a self-signed RSA
 * certificate at start and writes the BKS trust store that the client pins (sakasho.trustStore,
 * password "okunokami"), checks each request's X-Sakasho-Request-Signature, reads cooked
 * (application/octet-stream) bodies and cooks its success answers. Routes come from the area
 * files (AccountEndpoints, PaymentEndpoints, PushEndpoints, ApiEndpoints); any other request is
 * answered with what was received (echo).
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class GameServer {

    private static final char[] PASSWORD = "okunokami".toCharArray();

    /** Every request, in order. */
    public final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());

    /** The areas' in-memory state. */
    public final Map<String, Object> state = new ConcurrentHashMap<String, Object>();

    private final List<Route> routes = new CopyOnWriteArrayList<Route>();
    private final byte[] key;
    private final File trustStore;
    private final HttpsServer server;

    private GameServer(String commonKey) throws Exception {
        key = MessageDigest.getInstance("SHA-256").digest(commonKey.getBytes(StandardCharsets.UTF_8));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 365 * 86400000L), name, pair.getPublic());
        // The client's hostname check may see 127.0.0.1 by its reverse name, localhost.
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));

        KeyStore trust = KeyStore.getInstance("BKS");
        trust.load(null, PASSWORD);
        trust.setCertificateEntry("server", cert);
        trustStore = File.createTempFile("gameserver", ".bks");
        trustStore.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trust.store(out, PASSWORD);
        }

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, PASSWORD);
        keys.setKeyEntry("server", pair.getPrivate(), PASSWORD, new Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASSWORD);
        // Inside Robolectric the JDK's own TLS breaks; Conscrypt serves there.
        final SSLContext tls = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                // The client's PinnedSocketFactory accepts the auth type "RSA" only.
                SSLParameters ssl = tls.getDefaultSSLParameters();
                ssl.setProtocols(new String[] {"TLSv1.2"});
                ssl.setCipherSuites(new String[] {"TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA"});
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/", this::serve);

        AccountEndpoints.register(this);
        PaymentEndpoints.register(this);
        PushEndpoints.register(this);
        ApiEndpoints.register(this);
        server.start();
    }

    public static GameServer start(String commonKey) throws Exception {
        return new GameServer(commonKey);
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public String trustStorePath() {
        return trustStore.getPath();
    }

    public void stop() {
        server.stop(0);
        trustStore.delete();
    }

    /** The state map under name, empty on first use. */
    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> map(String name) {
        return (Map<K, V>) state.computeIfAbsent(name, n -> new ConcurrentHashMap<K, V>());
    }

    /** The "setting" object that every new session carries; each area puts its keys in it. */
    public JSONObject setting() {
        return (JSONObject) state.computeIfAbsent("setting", n -> new JSONObject());
    }

    public Request last() {
        synchronized (received) {
            return received.isEmpty() ? null : received.get(received.size() - 1);
        }
    }

    /**
     * Answers requests whose method (null: any) and path (without the query) match; the latest
     * route wins.
     */
    public void route(String method, String pathRegex, Handler handler) {
        routes.add(0, new Route(method, Pattern.compile(pathRegex), handler));
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static final class Request {
        /** The method the client signed: X-HTTP-Method-Override if sent, else the HTTP method. */
        public String method;
        public String path;
        public String query;
        /** The body as text, decoded when cooked. */
        public String body;
        /** Lower-case names. */
        public Map<String, String> headers = new HashMap<String, String>();

        public String cookie(String name) {
            String cookies = headers.get("cookie");
            if (cookies != null) {
                for (String cookie : cookies.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(name)) {
                        return pair[1];
                    }
                }
            }
            return null;
        }

        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

        public String queryParam(String name) {
            if (query != null) {
                for (String param : query.split("&")) {
                    String[] pair = param.split("=", 2);
                    if (decode(pair[0]).equals(name)) {
                        return pair.length == 2 ? decode(pair[1]) : "";
                    }
                }
            }
            return null;
        }
    }

    public static final class Response {
        public int status = 200;
        /** JSONObject, JSONArray or String. */
        public Object body;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        /** Success answers are cooked unless this is false; error answers never are. */
        public boolean cooked = true;

        public static Response ok(Object body) {
            Response response = new Response();
            response.body = body;
            return response;
        }

        public static Response error(int status, String code, String message) {
            Map<String, Object> error = new LinkedHashMap<String, Object>();
            error.put("code", code);
            error.put("message", message);
            Response response = ok(new JSONObject(error));
            response.status = status;
            response.cooked = false;
            return response;
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** The default answer: what was received, with the body as JSON where it parses. */
    public static Response echo(Request request) {
        Object body = request.body;
        try {
            Object value = new JSONTokener(request.body).nextValue();
            if (value instanceof JSONObject || value instanceof JSONArray) {
                body = value;
            }
        } catch (JSONException e) {
            // not JSON: kept as text
        }
        Map<String, Object> echo = new LinkedHashMap<String, Object>();
        echo.put("method", request.method);
        echo.put("path", request.path);
        echo.put("query", request.query == null ? "" : request.query);
        echo.put("body", body);
        return Response.ok(new JSONObject(echo));
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                request.headers.put(header.getKey().toLowerCase(Locale.ROOT), String.join("; ", header.getValue()));
            }
            String override = request.headers.get("x-http-method-override");
            request.method = override != null ? override : exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getRawPath();
            request.query = exchange.getRequestURI().getRawQuery();
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String type = request.headers.get("content-type");
            // EmptyRequestBody sends nothing under the same type, uncooked.
            boolean cooked = raw.length > 0 && type != null && type.startsWith("application/octet-stream");
            byte[] body = cooked ? crypt(Cipher.DECRYPT_MODE, raw) : raw;
            request.body = body == null ? "" : new String(body, StandardCharsets.UTF_8);
            received.add(request);
            if (body == null) {
                response = Response.error(400, "INVALID_REQUEST_BODY", "the cooked body does not decode");
            } else if (!signed(request, body)) {
                response = Response.error(400, "INVALID_REQUEST_SIGNATURE", "the request signature does not match");
            } else {
                response = dispatch(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.error(500, "INTERNAL_SERVER_ERROR", String.valueOf(e));
        }
        byte[] out = response.body == null ? new byte[0] : response.body.toString().getBytes(StandardCharsets.UTF_8);
        boolean cook = response.status < 300 && response.cooked;
        if (cook) {
            out = crypt(Cipher.ENCRYPT_MODE, out);
        }
        exchange.getResponseHeaders().set("Content-Type", cook ? "application/octet-stream" : "application/json; charset=utf-8");
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(response.status, out.length == 0 ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private Response dispatch(Request request) throws Exception {
        Response refused = AccountEndpoints.gate(this, request);
        if (refused != null) {
            return refused;
        }
        for (Route route : routes) {
            if ((route.method == null || route.method.equalsIgnoreCase(request.method)) && route.path.matcher(request.path).matches()) {
                return route.handler.handle(request);
            }
        }
        return echo(request);
    }

    /**
     * Checks X-Sakasho-Request-Signature: Base64 of HMAC-SHA256(K, sessionId "\n" method "\n"
     * path?query "\n" body), the path as received.
     */
    private boolean signed(Request request, byte[] body) throws Exception {
        String session = request.cookie("player_session_id");
        String path = request.query == null ? request.path : request.path + "?" + request.query;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(((session == null ? "" : session) + "\n" + request.method + "\n" + path + "\n").getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(mac.doFinal(body)).equals(request.headers.get("x-sakasho-request-signature"));
    }

    /** Cooks (16 random IV bytes + AES/CBC) or uncooks a body, as the native library; null if it does not decode. */
    private byte[] crypt(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec aes = new SecretKeySpec(Arrays.copyOf(key, 16), "AES");
            if (mode == Cipher.DECRYPT_MODE) {
                cipher.init(mode, aes, new IvParameterSpec(data, 0, 16));
                return cipher.doFinal(data, 16, data.length - 16);
            }
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            cipher.init(mode, aes, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            byte[] out = Arrays.copyOf(iv, 16 + encrypted.length);
            System.arraycopy(encrypted, 0, out, 16, encrypted.length);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
