/*
 * Immutable description of one request, read by HttpClient implementations. The headers and body
 * are kept by reference, not copied, so changing them after construction changes the request.
 */
package com.beltatro.android.client;

import java.util.Map;

public class HttpRequest {

    public enum HttpMethod {
        GET,
        POST
    }

    private final HttpMethod method;
    private final String url;
    private final Map<String, String> headers;
    private final byte[] body;
    private final String contentType;
    /**
     * The number of body bytes to send; DefaultBeltatroHttpClient writes a body only when this is
     * above zero and sends just this many bytes.
     */
    private final int contentLength;

    public HttpRequest(HttpMethod method, String url, Map<String, String> headers, byte[] body,
                       String contentType, int contentLength) {
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.contentType = contentType;
        this.contentLength = contentLength;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    public String getContentType() {
        return contentType;
    }

    public int getContentLength() {
        return contentLength;
    }
}
