// Stand-in for the Beltatro sign-in service (BeltatroBase.API_URL, routed here as /beltatro/...):
// the authorize page, which signs the visitor in at once and redirects back with a new code and the
// given state; the token endpoint (authorization code exchange and refresh, checking the code and
// the client); token revocation; and the profile of the token's user. No user is fixed: a
// login_hint (an email) names the user, otherwise each authorization makes a new one. A client's
// secret is registered by its first token request (the service's app registration is out of band);
// later requests must present the same. State is in memory; one lock guards it.
package stub.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class BeltatroService {
    private static final int EXPIRES_IN = 3600;
    private static final SecureRandom RANDOM = new SecureRandom();

    static class User { String id, name, email; }
    /** What an authorization code or a token was issued for. */
    static class Grant { String clientId, redirectUri; User user; Grant(String c, String r, User u) { clientId = c; redirectUri = r; user = u; } }

    private static final Object LOCK = new Object();
    private static int nextUser = 1;
    private static final Map<String, User> usersByEmail = new HashMap<>();
    private static final Map<String, String> clientSecrets = new HashMap<>();
    private static final Map<String, Grant> codes = new HashMap<>(), accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();

    static void register(HttpServer server) {
        server.createContext("/beltatro/", ex -> {
            try {
                String path = ex.getRequestURI().getPath();
                String method = ex.getRequestMethod();
                if ("GET".equals(method) && path.equals("/beltatro/oauth2")) {
                    authorize(ex);
                } else if ("POST".equals(method) && path.equals("/beltatro/oauth2/token")) {
                    token(ex);
                } else if ("POST".equals(method) && path.equals("/beltatro/oauth2/revoke")) {
                    revoke(ex);
                } else if ("GET".equals(method) && path.equals("/beltatro/profile")) {
                    profile(ex);
                } else {
                    send(ex, 404, error("not_found"));
                }
            } catch (RuntimeException e) {
                send(ex, 500, error("server_error"));
            } finally {
                ex.close();
            }
        });
    }

    /** GET /beltatro/oauth2?client_id&redirect_uri&state&response_type=code[&scope][&login_hint] */
    private static void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        String clientId = q.get("client_id"), redirectUri = q.get("redirect_uri"), state = q.get("state");
        if (empty(clientId) || empty(redirectUri)) {
            send(ex, 400, error("invalid_request"));
            return;
        }
        String answer;
        if (!"code".equals(q.get("response_type"))) {
            answer = "error=unsupported_response_type";
        } else {
            String code = newSecret();
            synchronized (LOCK) {
                codes.put(code, new Grant(clientId, redirectUri, user(q.get("login_hint"))));
            }
            answer = "code=" + code;
        }
        if (state != null) answer += "&state=" + URLEncoder.encode(state, "UTF-8");
        ex.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + answer);
        ex.sendResponseHeaders(302, -1);
    }

    /** POST /beltatro/oauth2/token, form: grant_type authorization_code (code, redirect_uri) or refresh_token. */
    private static void token(HttpExchange ex) throws IOException {
        Map<String, String> f = parse(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
        String clientId = f.get("client_id"), secret = f.get("client_secret"), grantType = f.get("grant_type");
        synchronized (LOCK) {
            if (empty(clientId) || empty(secret)
                    || !secret.equals(clientSecrets.computeIfAbsent(clientId, id -> secret))) {
                send(ex, 401, error("invalid_client"));
                return;
            }
            Grant grant;
            if ("authorization_code".equals(grantType)) {
                // A code is used once, by the client it was issued to, with the same redirect URI.
                grant = codes.remove(String.valueOf(f.get("code")));
                if (grant == null || !grant.clientId.equals(clientId) || !grant.redirectUri.equals(f.get("redirect_uri"))) {
                    send(ex, 400, error("invalid_grant"));
                    return;
                }
            } else if ("refresh_token".equals(grantType)) {
                grant = refreshTokens.remove(String.valueOf(f.get("refresh_token")));
                if (grant == null || !grant.clientId.equals(clientId)) {
                    send(ex, 400, error("invalid_grant"));
                    return;
                }
                accessTokens.values().remove(grant);
            } else {
                send(ex, 400, error("unsupported_grant_type"));
                return;
            }
            String access = newSecret(), refresh = newSecret();
            accessTokens.put(access, grant);
            refreshTokens.put(refresh, grant);
            JsonObject o = new JsonObject();
            o.addProperty("access_token", access);
            o.addProperty("refresh_token", refresh);
            o.addProperty("expires_in", EXPIRES_IN);
            o.addProperty("token_type", "Bearer");
            send(ex, 200, o);
        }
    }

    /** POST /beltatro/oauth2/revoke, form: token; ends that access token and its refresh token. */
    private static void revoke(HttpExchange ex) throws IOException {
        Map<String, String> f = parse(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
        synchronized (LOCK) {
            Grant grant = accessTokens.remove(String.valueOf(f.get("token")));
            if (grant != null) refreshTokens.values().remove(grant);
        }
        send(ex, 200, new JsonObject());
    }

    /** GET /beltatro/profile with "Authorization: Bearer <access token>". */
    private static void profile(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.trim().replaceFirst("^Bearer\\s+", "");
        User user;
        synchronized (LOCK) {
            Grant grant = accessTokens.get(token);
            user = grant == null ? null : grant.user;
        }
        if (user == null) {
            send(ex, 401, error("invalid_token"));
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", user.id);
        o.addProperty("name", user.name);
        o.addProperty("email", user.email);
        send(ex, 200, o);
    }

    /** The user a login hint names (the same each time), or a new user. Called under LOCK. */
    private static User user(String loginHint) {
        if (!empty(loginHint) && usersByEmail.containsKey(loginHint)) return usersByEmail.get(loginHint);
        User u = new User();
        int n = nextUser++;
        u.id = String.valueOf(100000 + n);
        u.email = empty(loginHint) ? "user" + n + "@beltatro.example" : loginHint;
        u.name = empty(loginHint) ? "Beltatro User " + n : loginHint.replaceFirst("@.*", "");
        usersByEmail.put(u.email, u);
        return u;
    }

    private static JsonObject error(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        return o;
    }

    private static String newSecret() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 32; i++) s.append(Character.forDigit(RANDOM.nextInt(36), 36));
        return s.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (form == null || form.isEmpty()) return m;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return m;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
