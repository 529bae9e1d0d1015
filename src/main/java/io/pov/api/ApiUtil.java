/*
 * Sends JSON requests over HttpURLConnection and turns the answers into JSONObjects. Every public
 * method passes into request, which builds the URL with buildUrl, sets the timeouts and headers,
 * writes any body, then reads the success or error stream, unzipping it when the response says
 * gzip. A 2xx answer with a blank body gives an empty JSONObject, and a failure is logged unless
 * silent. The connection is disconnected in finally on every path.
 */
package io.pov.api;

import android.content.Context;
import android.util.Log;

import io.pov.R;
import io.pov.util.CommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON over HTTP against the server named by the string resource api_url. Paths start with "/".
 * The access token travels as the query parameter access_token. No method throws: a failed call
 * gives null, except that a JSON object sent as an error body (e.g. {"error":{"type":...}}) is
 * returned to the caller.
 */
public class ApiUtil {

    private static final String TAG = ApiUtil.class.getSimpleName();

    /**
     * Milliseconds: 15 s to connect and 30 s between reads; running past either throws an
     * IOException, which request catches and turns into null.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Shorthand with no gzip, and failures logged.
     */
    public static JSONObject apiGet(Context ctx, String path, String token) {
        return apiGet(ctx, path, token, false, false);
    }

    /**
     * gzip asks the server for a compressed answer; silent keeps failures out of the error log.
     */
    public static JSONObject apiGet(Context ctx, String path, String token, boolean gzip, boolean silent) {
        return request(ctx, "GET", path, null, token, null, gzip, silent);
    }

    public static JSONObject apiGet(Context ctx, String path, List<NameValuePair> params, String token) {
        return request(ctx, "GET", path, params, token, null, false, false);
    }

    /**
     * No token, so the URL carries no access_token parameter.
     */
    public static JSONObject apiPost(Context ctx, String path, JSONObject body) {
        return request(ctx, "POST", path, null, null, body, false, false);
    }

    public static JSONObject apiPost(Context ctx, String path, JSONObject body, String token) {
        return request(ctx, "POST", path, null, token, body, false, false);
    }

    public static JSONObject apiPut(Context ctx, String path, JSONObject body, String token) {
        return request(ctx, "PUT", path, null, token, body, false, false);
    }

    public static JSONObject apiDelete(Context ctx, String path, String token) {
        return request(ctx, "DELETE", path, null, token, null, false, false);
    }

    /**
     * The base URL followed by the path and query; the token, when given, is the last parameter.
     */
    private static String buildUrl(Context ctx, String path, List<NameValuePair> params, String token) {
        // A fresh list, so appending the token never changes the caller's params list.
        List<NameValuePair> query = new ArrayList<NameValuePair>();
        if (params != null) {
            query.addAll(params);
        }
        if (token != null) {
            query.add(new BasicNameValuePair("access_token", token));
        }
        StringBuilder url = new StringBuilder(ctx.getString(R.string.api_url)).append(path);
        try {
            for (int i = 0; i < query.size(); i++) {
                NameValuePair p = query.get(i);
                // Example: params [("page","2")] and token "t" give base + path +
                // "?page=2&access_token=t"; names and values are URL-encoded, so a space becomes
                // "+".
                url.append(i == 0 ? '?' : '&').append(URLEncoder.encode(p.getName(), "UTF-8"));
                // A pair with a null value adds only its name, e.g. "&flag".
                if (p.getValue() != null) {
                    url.append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
                }
            }
        } catch (IOException e) {
            // UTF-8 is always there
        }
        return url.toString();
    }

    private static JSONObject request(Context ctx, String method, String path, List<NameValuePair> params,
                                      String token, JSONObject body, boolean gzip, boolean silent) {
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws MalformedURLException, an IOException, so it ends in the
            // catch below and gives null.
            URL url = new URL(buildUrl(ctx, path, params, token));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestProperty("Accept", "application/json");
            if (gzip) {
                connection.setRequestProperty("Accept-Encoding", "gzip");
            }
            if (body != null) {
                // The bytes are made first so the fixed length counts bytes, not characters: "é"
                // is one char but two UTF-8 bytes.
                byte[] bytes = body.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Sends an exact Content-Length and streams the body without buffering it; it has
                // to be set before getOutputStream.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }

            // Sends the request if it has not gone yet and blocks until the status line arrives;
            // network failures throw here.
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            // getErrorStream can be null when the server sent no error body, hence the check
            // below.
            InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
            String text = null;
            if (in != null) {
                // Goes by the response header, not the gzip argument, since the answer may come
                // compressed or plain either way.
                if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                text = CommonUtil.streamToString(in);
            }

            if (ok) {
                // A 204 or blank answer gives an empty object rather than null, so null still
                // means failure; a non-object body such as "[1,2]" throws JSONException and ends
                // as null.
                return (text == null || text.trim().length() == 0) ? new JSONObject() : new JSONObject(text);
            }
            if (!silent) {
                Log.e(TAG, method + " " + path + " failed with HTTP " + status);
            }
            // An error body is passed on only when it is a JSON object.
            if (text != null && text.trim().startsWith("{")) {
                try {
                    return new JSONObject(text);
                } catch (JSONException e) {
                    return null;
                }
            }
            // Errors whose body is not a JSON object, such as an HTML page, give null.
            return null;
        } catch (IOException | JSONException | RuntimeException e) {
            if (!silent) {
                Log.e(TAG, method + " " + path + " failed", e);
            }
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the returns inside try.
                connection.disconnect();
            }
        }
    }
}
