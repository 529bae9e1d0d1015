// Stand-in for the sign-in hosts the code names (HostRouting sends them here): Google's OAuth2
// userinfo (https://www.googleapis.com/oauth2/v1/userinfo → /google/oauth2/v1/userinfo) and Facebook
// Graph's /me as the Facebook SDK 3.23.1 asks for it (GET https://graph.facebook.com/v2.2//me with
// access_token in the query → /facebook/v2.2//me). Each answers for the person its access token
// names, no fixed user:
// - Google: the token the GoogleAuthUtil stand-in gives, "ya29." + base64url(account name).
// - Facebook: "CAA" + base64url(the person's fields, form-encoded, e.g.
//   "email=jane.doe@example.com&gender=female"; email required, name made from it unless given).
// A token that names no one gets the provider's invalid-token error.
package stub.server;

import com.google.android.gms.plus.PlusClient;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class SignInHosts {
    private static final Gson GSON = new Gson();

    static void register(HttpServer server) {
        server.createContext("/google/", SignInHosts::google);
        server.createContext("/facebook/", SignInHosts::facebook);
    }

    // --- Google ---

    private static void google(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.equals("/google/oauth2/v1/userinfo")) {
            send(ex, 404, error(404, "Not Found"));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7)
                : query(ex.getRequestURI().getRawQuery()).get("access_token");
        String account = token != null && token.startsWith("ya29.") ? decode(token.substring(5)) : null;
        if (account == null || !account.contains("@")) {
            send(ex, 401, error(401, "Invalid Credentials"));
            return;
        }
        String name = PlusClient.displayName(account);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", PlusClient.personId(account));
        info.put("email", account);
        info.put("verified_email", true);
        info.put("name", name);
        info.put("given_name", name.split(" ")[0]);
        info.put("family_name", name.contains(" ") ? name.substring(name.indexOf(' ') + 1) : "");
        send(ex, 200, info);
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("code", code);
        e.put("message", message);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", e);
        return body;
    }

    // --- Facebook Graph ---

    private static void facebook(HttpExchange ex) throws IOException {
        Map<String, String> params = query(ex.getRequestURI().getRawQuery());
        // Graph paths may carry a version prefix and doubled slashes: /facebook/v2.2//me.
        String path = ex.getRequestURI().getPath().substring("/facebook".length()).replaceAll("/+", "/")
                .replaceFirst("^/v\\d+\\.\\d+", "");
        Object[] answer = graph(ex.getRequestMethod(), path, params);
        send(ex, (Integer) answer[0], answer[1]);
    }

    /** One Graph call: {status, body}. */
    private static Object[] graph(String method, String path, Map<String, String> params) {
        Map<String, String> person = facebookPerson(params.get("access_token"));
        if (person == null) {
            return new Object[]{400, graphError("Invalid OAuth access token.", "OAuthException", 190)};
        }
        if ("GET".equalsIgnoreCase(method) && (path.equals("/me") || path.equals("/" + person.get("id")))) {
            Map<String, Object> me = new LinkedHashMap<>(person);
            String fields = params.get("fields");
            if (fields != null) {
                me.keySet().retainAll(java.util.Arrays.asList(("id," + fields).split(",")));
            }
            return new Object[]{200, me};
        }
        // Real Graph serves many other nodes, edges and methods; this stub answers every request
        // other than a GET of /me or of the person's own id with a 400 GraphMethodException error
        // of code 100.
        return new Object[]{400, graphError("Unsupported " + method + " request.", "GraphMethodException", 100)};
    }

    /** The person a Facebook token names, or null. */
    private static Map<String, String> facebookPerson(String token) {
        if (token == null || !token.startsWith("CAA")) return null;
        String fields = decode(token.substring(3));
        if (fields == null) return null;
        Map<String, String> given = query(fields);
        String email = given.get("email");
        if (email == null || !email.contains("@")) return null;
        String name = given.containsKey("name") ? given.get("name") : PlusClient.displayName(email);
        Map<String, String> person = new LinkedHashMap<>();
        UUID uuid = UUID.nameUUIDFromBytes(("facebook:" + email.toLowerCase(Locale.US)).getBytes(StandardCharsets.UTF_8));
        // Unlike Facebook, which assigns ids, this stub hashes the lowercased email. It takes a
        // name-based UUID's high 64 bits, clears the sign bit and reduces modulo 10^14. So one
        // email in any letter case always gets the same id of at most 14 digits.
        person.put("id", Long.toString((uuid.getMostSignificantBits() & Long.MAX_VALUE) % 100000000000000L));
        person.put("name", name);
        person.put("first_name", name.split(" ")[0]);
        person.put("last_name", name.contains(" ") ? name.substring(name.lastIndexOf(' ') + 1) : "");
        person.put("email", email);
        if (given.containsKey("gender")) person.put("gender", given.get("gender"));
        return person;
    }

    private static Map<String, Object> graphError(String message, String type, int code) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("message", message);
        e.put("type", type);
        e.put("code", code);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", e);
        return body;
    }

    // --- Helpers ---

    private static String decode(String base64url) {
        try {
            return new String(Base64.getUrlDecoder().decode(base64url), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The JDK's HttpURLConnection, made to take the calls of Android code as Android's does. Streaming
     * modes are not applied (the JDK then buffers the body): the Facebook SDK sets chunked streaming
     * on every connection, GETs included, which the JDK turns into a body write that fails a GET; and
     * in a streaming POST the JDK drops the body of a 401 answer (getErrorStream gives null), where
     * Android hands it over. For HostRouting, around the connections it opens.
     */
    public static HttpURLConnection androidLike(HttpURLConnection connection) {
        return new AndroidLikeConnection(connection);
    }

    private static class AndroidLikeConnection extends HttpURLConnection {
        private final HttpURLConnection c;

        AndroidLikeConnection(HttpURLConnection c) {
            super(c.getURL());
            this.c = c;
        }

        @Override public void setChunkedStreamingMode(int chunklen) { }
        @Override public void setFixedLengthStreamingMode(int contentLength) { }
        @Override public void setFixedLengthStreamingMode(long contentLength) { }
        @Override public OutputStream getOutputStream() throws IOException { return c.getOutputStream(); }
        @Override public void connect() throws IOException { c.connect(); }
        @Override public void disconnect() { c.disconnect(); }
        @Override public boolean usingProxy() { return c.usingProxy(); }
        @Override public void setRequestMethod(String method) throws ProtocolException { c.setRequestMethod(method); }
        @Override public String getRequestMethod() { return c.getRequestMethod(); }
        @Override public void setRequestProperty(String key, String value) { c.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { c.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return c.getRequestProperty(key); }
        @Override public Map<String, List<String>> getRequestProperties() { return c.getRequestProperties(); }
        @Override public void setDoOutput(boolean doOutput) { c.setDoOutput(doOutput); }
        @Override public boolean getDoOutput() { return c.getDoOutput(); }
        @Override public void setDoInput(boolean doInput) { c.setDoInput(doInput); }
        @Override public boolean getDoInput() { return c.getDoInput(); }
        @Override public void setUseCaches(boolean useCaches) { c.setUseCaches(useCaches); }
        @Override public void setInstanceFollowRedirects(boolean follow) { c.setInstanceFollowRedirects(follow); }
        @Override public void setConnectTimeout(int timeout) { c.setConnectTimeout(timeout); }
        @Override public int getConnectTimeout() { return c.getConnectTimeout(); }
        @Override public void setReadTimeout(int timeout) { c.setReadTimeout(timeout); }
        @Override public int getReadTimeout() { return c.getReadTimeout(); }
        @Override public InputStream getInputStream() throws IOException { return c.getInputStream(); }
        @Override public InputStream getErrorStream() { return c.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return c.getResponseMessage(); }
        @Override public String getHeaderField(String name) { return c.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return c.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return c.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return c.getHeaderFields(); }
        @Override public String getContentType() { return c.getContentType(); }
        @Override public String getContentEncoding() { return c.getContentEncoding(); }
        @Override public int getContentLength() { return c.getContentLength(); }
        @Override public long getContentLengthLong() { return c.getContentLengthLong(); }
    }
}
