/*
 * Adds one API call, the signed-in user's profile, to BeltatroBase and keeps its persistent values
 * in a private SharedPreferences file named after the package. Each value is stored under its
 * SupportedKey's name, so the file holds at most "STATE" and "BELTATRO_TOKEN". Every write is
 * committed synchronously before the method returns.
 */
package com.beltatro.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.beltatro.android.client.HttpRequest;
import com.beltatro.android.client.exception.BeltatroHttpException;
import com.beltatro.android.client.exception.BeltatroTokenException;
import com.beltatro.android.client.models.User;

import java.io.IOException;

/**
 * Beltatro sign-in and API calls, with the token and state kept in SharedPreferences.
 */
public class BeltatroAPI extends BeltatroBase {

    private static final String PREFERENCES_NAME = "com.beltatro.android";

    private final SharedPreferences mPreferences;

    public BeltatroAPI(Context context, String clientId, String clientSecret) {
        super(clientId, clientSecret, context);
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Maps the name "profile", which getCurrentProfile passes to apiCall, to the profile path
        // under API_URL.
        domainMap.put("profile", API_URL + "profile");
    }

    /**
     * Reads the signed-in user's profile. Needs a stored token (see handleSignInCallback).
     */
    public User getCurrentProfile() throws BeltatroTokenException, BeltatroHttpException, IOException {
        return apiCall("profile", HttpRequest.HttpMethod.GET, null, User.class);
    }

    @Override
    public void clearAllPersistentData() {
        // Clears the whole preferences file, the token and the pending state alike; commit's
        // boolean result is ignored.
        mPreferences.edit().clear().commit();
    }

    @Override
    public void clearPersistentData(SupportedKey key) {
        mPreferences.edit().remove(key.name()).commit();
    }

    @Override
    public String getPersistentData(SupportedKey key) {
        // Null when the key was never stored or has been cleared.
        return mPreferences.getString(key.name(), null);
    }

    @Override
    public void setPersistentData(SupportedKey key, String value) {
        mPreferences.edit().putString(key.name(), value).commit();
    }
}
