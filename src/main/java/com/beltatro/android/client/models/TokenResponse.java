/*
 * Plain fields that Gson fills from the token endpoint's JSON, using the SerializedName keys.
 */
package com.beltatro.android.client.models;

import com.google.gson.annotations.SerializedName;

/**
 * The token endpoint's answer; filled by Gson.
 */
public class TokenResponse {

    @SerializedName("access_token")
    String accessToken;

    @SerializedName("refresh_token")
    String refreshToken;

    /** Seconds from now. */
    @SerializedName("expires_in")
    int expiresIn;

    /**
     * Read from the JSON key "error" and null when the answer carries none; fields absent from the
     * JSON stay null, or 0 for expiresIn.
     */
    String error;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getError() {
        return error;
    }
}
