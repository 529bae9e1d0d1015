package com.beltatro.android.client.exception;

/**
 * The sign-in redirect did not bring a usable authorization code. The message is the error.
 */
public class BeltatroAuthorizationCodeException extends Exception {

    public enum AuthorizationCodeGrantErrorResponse {
        /** The redirect's state is not the one sent with the sign-in URL. */
        INVALID_STATE("invalid_state");

        private final String error;

        AuthorizationCodeGrantErrorResponse(String error) {
            this.error = error;
        }

        public String getError() {
            return error;
        }
    }

    public BeltatroAuthorizationCodeException(String error) {
        super(error);
    }
}
