package com.beltatro.android.client.exception;

/**
 * An HTTP error status from Beltatro. The message is the response body.
 */
public class BeltatroHttpException extends Exception {

    public BeltatroHttpException(String responseBody) {
        super(responseBody);
    }
}
