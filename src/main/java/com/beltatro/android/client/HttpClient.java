package com.beltatro.android.client;

import com.beltatro.android.client.exception.BeltatroHttpException;

import java.io.IOException;

public interface HttpClient {

    /**
     * Sends the request and reads the response body as returnType through the converter.
     *
     * @throws BeltatroHttpException when the server answers with an error status; its message is
     *                               the response body
     */
    <T> HttpResponse<T> executeRequest(HttpRequest request, HttpBodyConverter converter,
                                       Class<T> returnType)
            throws IOException, BeltatroHttpException;
}
