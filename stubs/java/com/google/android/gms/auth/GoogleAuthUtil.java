// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil (plain sign-in
// stand-in): an OAuth2 access token for one of the device's Google accounts. The token names the
// account, so Google's userinfo (stubs/server SignInHosts) answers for that account.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (scope == null || !scope.startsWith("oauth2:")) {
            throw new GoogleAuthException("Unknown scope " + scope);
        }
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return "ya29." + Base64.encodeToString(accountName.getBytes(StandardCharsets.UTF_8),
                        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
