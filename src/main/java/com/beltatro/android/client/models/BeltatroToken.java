/*
 * An OAuth-style token pair with an absolute expiry time in epoch milliseconds. It can be
 * persisted as the string "access;refresh;expires" and rebuilt from that string. Once the expiry
 * time passes, the access token reads as null.
 */
package com.beltatro.android.client.models;

import com.beltatro.android.Utils;

public class BeltatroToken
{
    String accessToken;
    String refreshToken;
    long expires;

    public BeltatroToken(String serializedString)
    {
        if (Utils.isNullOrEmpty(serializedString))
            throw new IllegalArgumentException("The string can not be empty");

        // The input must split into exactly three parts, so a token value that contains ';' is
        // rejected. A non-numeric third part makes Long.parseLong throw NumberFormatException.
        String[] vals = serializedString.split(";");

        if (vals.length != 3)
            throw new IllegalArgumentException("The string is not a serialized Beltatro Token");

        this.accessToken = vals[0];
        this.refreshToken = vals[1];
        this.expires = Long.parseLong(vals[2]);
    }

    public BeltatroToken(String accessToken, String refreshToken, int expiresIn)
    {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;

        // Converts relative seconds to an absolute time; the 1000L keeps the multiplication in
        // long. For example, expiresIn 3600 gives now + 3,600,000 ms.
        this.expires = System.currentTimeMillis() + expiresIn * 1000L;
    }

    public String getAccessToken()
    {
        return isTokenExpired() ? null : accessToken;
    }

    public String getRefreshToken()
    {
        return refreshToken;
    }

    public boolean isTokenExpired()
    {
        return expires - System.currentTimeMillis() < 0;
    }

    public boolean willTokenSoonExpire()
    {
        // The window is 5 minutes (300,000 ms), and this also returns true when the token has
        // already expired.
        return expires - System.currentTimeMillis() < 5 * 60 * 1000;
    }

    public String toSerializedString()
    {
        return accessToken + ";" + refreshToken + ";" + expires;
    }
}
