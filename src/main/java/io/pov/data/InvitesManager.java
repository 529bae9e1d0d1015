/*
 * Records which phone numbers have been invited in the "invites" preferences file, and sends
 * invitations either through a server task or by opening the SMS app with a prepared message.
 * Every record uses the key "invited_" followed by the number and is written with commit before
 * any network work starts.
 */
package io.pov.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import io.pov.R;
import io.pov.activities.DefaultActivity;
import io.pov.api.InvitePermalinkTask;
import io.pov.api.InviteTask;
import io.pov.api.TaskCompleteCallback;
import io.pov.util.ContactsReader;

import java.util.List;

import org.json.JSONObject;

public class InvitesManager {

    public static final String PREFERENCES_FILE = "invites";

    private final Context context;

    private final SharedPreferences sharedPreferences;

    public InvitesManager (Context context) {

        this.context = context;

        sharedPreferences = this.context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public void sendInvite (final ContactsReader.Contact contact, final TaskCompleteCallback callback) {

        // A contact already marked as invited gets true at once, and no request is made.
        if (hasSentInvite(contact)) {

            if (callback != null) {
                callback.onComplete(true);
            }
            return;
        }

        // Marking before the task runs makes a second call during the request return early; the
        // completion callback below keeps the mark only for a non-null result, so a failed invite
        // can be retried.
        sharedPreferences.edit().putBoolean("invited_" + contact.phoneNumber, true).commit();

        InviteTask inviteTask = new InviteTask(context, new SessionManager(context), contact);

        inviteTask.execute(new TaskCompleteCallback() {

            @Override
            public void onComplete (Object result) {

                sharedPreferences.edit().putBoolean("invited_" + contact.phoneNumber, result != null).commit();

                if (callback != null) {

                    callback.onComplete(result);
                }
            }
        });
    }

    public boolean hasSentInvite (ContactsReader.Contact contact) {

        return sharedPreferences.getBoolean("invited_" + contact.phoneNumber, false);
    }


    public void sendInviteSms (final List<String> numbers)
    {
        if (numbers == null || numbers.isEmpty())
            return;

        // These marks are set unconditionally and never cleared, even if the user backs out of the
        // SMS screen.
        for (String number : numbers)
            sharedPreferences.edit().putBoolean("invited_" + number, true).commit();

        final TaskCompleteCallback callback = new TaskCompleteCallback()
        {
            @Override
            public void onComplete (Object result) {

                String message = null;

                // If the result is not a JSONObject or lacks permalink, the exception leaves
                // message null; a missing permalink stops the read before message, so a message
                // that is present is then ignored too.
                try {
                    ((JSONObject) result).getString("permalink");
                    message = ((JSONObject) result).getString("message");
                }
                catch (Exception exception) {
                    // stub
                }

                if (message == null) {

                    // The fallback formats the default link from resources into the SMS body
                    // template.
                    String permalink = context.getResources().getString(R.string.sms_invite_default_link);
                    message = String.format(context.getResources().getString(R.string.sms_invite_body), permalink);
                }

                StringBuilder numsb = new StringBuilder();

                for (String number : numbers) {

                    numsb.append(number);
                    numsb.append(";");
                }

                // Drops the trailing separator: numbers 555 and 777 build "555;777;", which
                // becomes "555;777" in the smsto URI.
                String numstr = (numsb.length() > 0 ? numsb.substring(0, numsb.length() - 1) : "");

                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numstr));
                sendIntent.putExtra("sms_body", message);

                context.startActivity(sendIntent);
            }
        };

        // The cast requires the context passed to the constructor to be a DefaultActivity; any
        // other context throws ClassCastException here.
        new InvitePermalinkTask(context, ((DefaultActivity) context).getSessionManager()).load(callback);
    }
}
