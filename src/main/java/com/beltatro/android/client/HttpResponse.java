/*
 * Status code and converted body of a reply; DefaultBeltatroHttpClient builds one only for
 * statuses below 400.
 */
package com.beltatro.android.client;

public class HttpResponse<T> {

    private final int statusCode;
    private final T body;

    public HttpResponse(int statusCode, T body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public T getBody() {
        return body;
    }
}
