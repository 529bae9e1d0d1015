// Stand-in for Google Play services' com.google.android.gms.plus.PlusClient (plain sign-in
// stand-in). The signed-in account is the device's first Google account (AccountManager, type
// com.google); with none, connect fails with SIGN_IN_REQUIRED and a resolution that asks the
// device to add one. Callbacks arrive on the main thread, as the real client's do.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class PlusClient implements GooglePlayServicesClient {
    private final Context context;
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener connectionFailedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Account account;

    private PlusClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = builder.connectionCallbacks;
        connectionFailedListener = builder.connectionFailedListener;
    }

    @Override
    public void connect() {
        Account[] accounts = AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
        if (accounts.length == 0) {
            Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT)
                    .putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE});
            final ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                    PendingIntent.getActivity(context, 0, addAccount, PendingIntent.FLAG_IMMUTABLE));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectionFailedListener.onConnectionFailed(result);
                }
            });
            return;
        }
        account = accounts[0];
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (account != null) connectionCallbacks.onConnected();
            }
        });
    }

    @Override
    public void disconnect() {
        account = null;
    }

    public String getAccountName() {
        if (account == null) throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        return account.name;
    }

    /** The profile of the connected account; null when not connected. */
    public Person getCurrentPerson() {
        if (account == null) return null;
        final String name = account.name;
        return new Person() {
            @Override
            public String getId() {
                return personId(name);
            }

            @Override
            public String getDisplayName() {
                return displayName(name);
            }
        };
    }

    /**
     * In this stub nothing is revoked: the account is only forgotten and success is always
     * reported. Google Play services revokes the app's access for the account.
     */
    public void revokeAccessAndDisconnect(final OnAccessRevokedListener listener) {
        disconnect();
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAccessRevoked(new ConnectionResult(ConnectionResult.SUCCESS, null));
                }
            });
        }
    }

    /** The account's id: the same number for the same account (the stand-in userinfo gives it too). */
    public static String personId(String accountName) {
        UUID uuid = UUID.nameUUIDFromBytes(accountName.toLowerCase(Locale.US).getBytes(StandardCharsets.UTF_8));
        return Long.toString(uuid.getMostSignificantBits() & Long.MAX_VALUE);
    }

    /** "jane.doe@example.com" is shown as "Jane Doe". */
    public static String displayName(String accountName) {
        String local = accountName.contains("@") ? accountName.substring(0, accountName.indexOf('@')) : accountName;
        StringBuilder name = new StringBuilder();
        for (String part : local.split("[._\\-+]+")) {
            if (part.isEmpty()) continue;
            if (name.length() > 0) name.append(' ');
            name.append(part.substring(0, 1).toUpperCase(Locale.US)).append(part.substring(1));
        }
        return name.toString();
    }

    public interface OnAccessRevokedListener {
        void onAccessRevoked(ConnectionResult status);
    }

    public static class Builder {
        private final Context context;
        private final ConnectionCallbacks connectionCallbacks;
        private final OnConnectionFailedListener connectionFailedListener;

        public Builder(Context context, ConnectionCallbacks connectionCallbacks,
                       OnConnectionFailedListener connectionFailedListener) {
            this.context = context;
            this.connectionCallbacks = connectionCallbacks;
            this.connectionFailedListener = connectionFailedListener;
        }

        /**
         * The scopes are ignored in this stub. Google Play services' builder keeps them and uses
         * them in the sign-in it requests.
         */
        public Builder setScopes(String... scopes) {
            return this;
        }

        public PlusClient build() {
            return new PlusClient(this);
        }
    }
}
