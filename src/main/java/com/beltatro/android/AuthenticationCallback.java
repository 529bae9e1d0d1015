package com.beltatro.android;

/**
 * Receives the outcome of the sign-in started by BeltatroBase.initiateBeltatroSignIn, once the
 * redirect has been handled and the token exchange has finished.
 */
public interface AuthenticationCallback {

    void onAuthenticationSuccess();

    /**
     * @param e the reason, or null when the exchange failed without one (e.g. a network error)
     */
    void onAuthenticationFailure(Exception e);
}
