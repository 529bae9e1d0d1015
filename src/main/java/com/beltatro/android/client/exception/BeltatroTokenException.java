package com.beltatro.android.client.exception;

/**
 * Getting or using a token failed. The message is the error, e.g. the token endpoint's "error".
 */
public class BeltatroTokenException extends Exception {

    public enum TokensErrorResponse {
        /** No usable token response came back. */
        INVALID_RESPONSE("invalid_response"),
        /** No token is stored. */
        INVALID_TOKEN("invalid_token"),
        /** The token endpoint refused the request without a readable error. */
        INVALID_REQUEST("invalid_request");

        private final String error;

        TokensErrorResponse(String error) {
            this.error = error;
        }

        public String getError() {
            return error;
        }
    }

    public BeltatroTokenException(String error) {
        super(error);
    }

    public BeltatroTokenException(TokensErrorResponse error) {
        super(error.getError());
    }
}
