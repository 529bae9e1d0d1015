/*
 * Sends one HttpRequest over a fresh HttpURLConnection and turns the reply into an HttpResponse.
 * The request headers are set first and the content type after them, and a body is streamed only
 * when one is present. The status then decides the path: 400 and above becomes a
 * BeltatroHttpException carrying the error body, and anything lower is read whole and handed to
 * the converter as UTF-8. The connection is disconnected on every path, including thrown
 * exceptions.
 */
package com.beltatro.android.client;

import android.content.Context;
import android.util.Log;

import com.beltatro.android.client.exception.BeltatroHttpException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HttpClient over HttpURLConnection.
 */
public class DefaultBeltatroHttpClient implements HttpClient {

    private static final String TAG = DefaultBeltatroHttpClient.class.getCanonicalName();
    private static final String UTF_8 = "UTF-8";

    /**
     * The context is not needed by this client; the URL connection needs no setup from it.
     */
    public DefaultBeltatroHttpClient(Context context) {
    }

    @Override
    public <T> HttpResponse<T> executeRequest(HttpRequest request, HttpBodyConverter converter,
                                              Class<T> returnType)
            throws IOException, BeltatroHttpException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setRequestMethod(request.getMethod().name());
            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (request.getContentType() != null) {
                // Set after the header map, so it replaces any "Content-Type" entry given there.
                connection.setRequestProperty("Content-Type", request.getContentType());
            }

            // Only a non-empty body is written: asking for output turns a GET into a POST.
            byte[] body = request.getBody();
            if (body != null && request.getContentLength() > 0) {
                connection.setDoOutput(true);
                // Fixed-length mode sends a Content-Length and streams without buffering the whole
                // body; contentLength must not exceed body.length, and only the first
                // contentLength bytes are sent.
                connection.setFixedLengthStreamingMode(request.getContentLength());
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body, 0, request.getContentLength());
                } finally {
                    out.close();
                }
            }

            // Reading the status completes the exchange; connection failures surface here as
            // IOException.
            int status = connection.getResponseCode();
            if (status >= 400) {
                // getErrorStream can be null when the error reply has no body; readAll then
                // returns no bytes and the exception message is empty. Only the method, URL and
                // status are logged.
                String error = new String(readAll(connection.getErrorStream()), UTF_8);
                Log.d(TAG, request.getMethod() + " " + request.getUrl() + " failed: " + status);
                throw new BeltatroHttpException(error);
            }

            byte[] responseBody = readAll(connection.getInputStream());
            return new HttpResponse<>(status, converter.fromBody(responseBody, UTF_8, returnType));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the stream to its end in 4 KB chunks and closes it; a null stream yields an empty
     * array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in == null) {
            return bytes.toByteArray();
        }
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }
}
