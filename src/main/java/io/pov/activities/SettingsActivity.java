/*
 * Builds the settings screen in code: a row of push and email check boxes per notification type, a
 * phone number form and a log out button. The boxes first show the SessionManager settings stored
 * on the device, then the server's values once SettingsTask loads them. Every change the user
 * makes is written into the settings object and saved. The phone number goes through
 * PhoneNumberTask in two steps, submit then verify, with the code field shown only between them.
 */
package io.pov.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;

import io.pov.api.PhoneNumberTask;
import io.pov.api.SettingsTask;
import io.pov.api.TaskCompleteCallback;
import io.pov.data.SessionManager;
import io.pov.data.SessionManager.Settings.Notifications;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's settings: push and email notifications per type (kept on the server), the phone
 * number with its verification code, and log out. Opened from NotificationsFragment and from the
 * own profile's menu; its views are built here.
 */
public class SettingsActivity extends DefaultActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Label text per notification type, shown at the start of each row.
     */
    private static final Map<Notifications, String> LABELS = new EnumMap<Notifications, String>(Notifications.class);
    static {
        LABELS.put(Notifications.FriendRequest, "Friend requests");
        LABELS.put(Notifications.Ping, "Pings");
        LABELS.put(Notifications.Pov, "New photos");
        LABELS.put(Notifications.Nice, "Nice");
        LABELS.put(Notifications.Comment, "Comments");
        LABELS.put(Notifications.FriendJoined, "Friends joined");
    }

    private SessionManager.Settings settings;
    /**
     * Filled in buildViews with one box per Notifications value; refreshCheckboxes and the change
     * listener look up every type here, so buildViews must run first.
     */
    private final Map<Notifications, CheckBox> pushBoxes = new EnumMap<Notifications, CheckBox>(Notifications.class);
    private final Map<Notifications, CheckBox> emailBoxes = new EnumMap<Notifications, CheckBox>(Notifications.class);
    /**
     * Set while the boxes are filled from the settings, so that filling them saves nothing.
     */
    private boolean refreshing = false;

    private EditText phoneNumber;
    private EditText verificationCode;
    private Button verifyButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Settings");

        // The same Settings object is updated by loadSettings and by each box change.
        settings = getSessionManager().getSettings();
        // The order matters: the views and box maps must exist before refreshCheckboxes. The
        // stored values are shown at once while loadSettings waits for the server.
        setContentView(buildViews());
        refreshCheckboxes();
        loadSettings();
    }

    private View buildViews() {
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, e.g. 32 px at density 2.0; the cast drops any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        list.setPadding(padding, padding, padding, padding);

        list.addView(title("Notifications"));
        for (Notifications type : Notifications.values()) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);

            TextView label = new TextView(this);
            label.setText(LABELS.get(type));
            // Zero width with weight 1 makes the label take all the width the two boxes leave.
            row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            CheckBox push = new CheckBox(this);
            push.setText("Push");
            // All boxes share one listener, which finds the type by comparing box references.
            push.setOnCheckedChangeListener(onNotificationChanged);
            pushBoxes.put(type, push);
            row.addView(push);

            CheckBox email = new CheckBox(this);
            email.setText("Email");
            email.setOnCheckedChangeListener(onNotificationChanged);
            emailBoxes.put(type, email);
            row.addView(email);

            list.addView(row);
        }

        list.addView(title("Phone number"));
        phoneNumber = new EditText(this);
        phoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneNumber.setHint("Phone number");
        list.addView(phoneNumber);
        list.addView(button("Submit", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPhoneNumber();
            }
        }));

        // The code field and its button show once a number has been submitted.
        verificationCode = new EditText(this);
        verificationCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        verificationCode.setHint("Verification code");
        // GONE keeps the field from taking space until submitPhoneNumber succeeds.
        verificationCode.setVisibility(View.GONE);
        list.addView(verificationCode);
        verifyButton = button("Verify", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyPhoneNumber();
            }
        });
        verifyButton.setVisibility(View.GONE);
        list.addView(verifyButton);

        // An empty title adds spacing before the log out button.
        list.addView(title(""));
        list.addView(button("Log out", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        }));

        // Wrapped in a ScrollView so the list can scroll when it is taller than the screen.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        return scroll;
    }

    private TextView title(String text) {
        TextView title = new TextView(this);
        title.setText(text);
        title.setTextSize(18);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        title.setPadding(0, padding, 0, padding);
        return title;
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private void refreshCheckboxes() {
        // setChecked calls the change listener, so without this flag filling the boxes would write
        // back and save once for each box whose state changes.
        refreshing = true;
        for (Notifications type : Notifications.values()) {
            pushBoxes.get(type).setChecked(settings.getNotificationsPush(type));
            emailBoxes.get(type).setChecked(settings.getNotificationsEmail(type));
        }
        refreshing = false;
    }

    /**
     * The server's preferences replace the ones stored here.
     */
    private void loadSettings() {
        new SettingsTask(this).load(new TaskCompleteCallback() {
            @Override
            public void onComplete(Object result) {
                // A null result stands for a failed request, and the boxes keep the stored values.
                if (result == null) {
                    onNetworkError();
                    return;
                }
                try {
                    // Expects {"preferences": {...}}; on a JSONException the stored values stay
                    // shown and nothing is saved.
                    settings.fromJson(((JSONObject) result).getJSONObject("preferences"));
                    refreshCheckboxes();
                } catch (JSONException e) {
                    Log.e(TAG, "Error reading settings", e);
                }
            }
        });
    }

    private CompoundButton.OnCheckedChangeListener onNotificationChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            // Changes made by refreshCheckboxes stop here.
            if (refreshing) {
                return;
            }
            for (Notifications type : Notifications.values()) {
                if (pushBoxes.get(type) == button || emailBoxes.get(type) == button) {
                    // The push and email states of the changed type are written together, read
                    // from the boxes rather than from the checked argument.
                    settings.setNotificationsValue(type, pushBoxes.get(type).isChecked(), emailBoxes.get(type).isChecked());
                }
            }
            // Every single change triggers a save; on failure only onNetworkError runs, and the
            // box stays as the user left it.
            saveSettings();
        }
    };

    private void saveSettings() {
        new SettingsTask(this).save(new TaskCompleteCallback() {
            @Override
            public void onComplete(Object result) {
                if (result == null) {
                    onNetworkError();
                }
            }
        });
    }

    private void submitPhoneNumber() {
        // Leading and trailing spaces are trimmed, so an empty or all-blank entry sends nothing.
        String number = phoneNumber.getText().toString().trim();
        if (number.length() == 0) {
            return;
        }

        new PhoneNumberTask(this, getSessionManager()).submit(number, new TaskCompleteCallback() {
            @Override
            public void onComplete(Object result) {
                if (isFailure(result)) {
                    Toast.makeText(SettingsActivity.this, "Phone number not saved", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SettingsActivity.this, "Verification code sent", Toast.LENGTH_SHORT).show();
                    // The code field and its button appear only after the server accepts the
                    // number.
                    verificationCode.setVisibility(View.VISIBLE);
                    verifyButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void verifyPhoneNumber() {
        // Same trimming and empty check as for the number.
        String code = verificationCode.getText().toString().trim();
        if (code.length() == 0) {
            return;
        }

        new PhoneNumberTask(this, getSessionManager()).verify(code, new TaskCompleteCallback() {
            @Override
            public void onComplete(Object result) {
                if (isFailure(result)) {
                    Toast.makeText(SettingsActivity.this, "Wrong verification code", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SettingsActivity.this, "Phone number verified", Toast.LENGTH_SHORT).show();
                    // The code form is hidden again once verification succeeds.
                    verificationCode.setVisibility(View.GONE);
                    verifyButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * No answer, or an error the server sent back.
     */
    private static boolean isFailure(Object result) {
        // The cast assumes every non-null result is a JSONObject; a reply with an "error" key
        // counts as failure even if it holds more.
        return result == null || ((JSONObject) result).has("error");
    }

    /**
     * Clears the session (and the Facebook token, which would otherwise sign the user in again at
     * once) and goes back to the login screen.
     */
    private void logout() {
        getSessionManager().logout();

        Session facebookSession = Session.getActiveSession();
        if (facebookSession == null) {
            // With no active session, a new one is created only so that the cached token
            // information can be cleared.
            facebookSession = new Session(this);
        }
        facebookSession.closeAndClearTokenInformation();

        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity of the task, so back cannot
        // return to a signed-in screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
