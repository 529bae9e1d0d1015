/*
 * A button that acts on one Contact: it pings the contact when `follow` is true, and otherwise
 * sends a friendship request. `setContact` must run before the first click, since `onClick` throws
 * on a null contact and `refreshView` dereferences it. Each action first marks the contact in the
 * activity's contacts manager and redraws, so the change shows at once. It then starts the network
 * task, and if the task's callback gets a null result it reverts the mark. `refreshView` turns the
 * contact's `follow`, `pinged` and `follow_request_sent` flags into a drawable and an enabled
 * state, and hides the button for the session's own user.
 */
package io.pov.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import io.pov.R;
import io.pov.activities.DefaultActivity;
import io.pov.api.FollowTask;
import io.pov.api.PingTask;
import io.pov.api.TaskCompleteCallback;
import io.pov.data.Contact;

import org.json.JSONException;
import org.json.JSONObject;

public class PingButton extends ImageButton implements View.OnClickListener {

    /**
     * The contact shown; its flags are changed in place and pushed to the contacts manager, so
     * other views reading the manager see them.
     */
    private Contact contact;
    private DefaultActivity activity;
    private OnContactPingedListener onContactPingedListener;
    private OnContactFriendshipRequestedListener onContactFriendshipRequestedListener;

    public PingButton(Context context) {
        super(context);
        init();
    }

    public PingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The view's context must be a `DefaultActivity`, because `getActivity` casts it.
        activity = getActivity();
        setBackgroundResource(R.drawable.button_ping);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (contact == null) {
            throw new IllegalStateException("Contact is null");
        }
        performAction();
    }

    public void setContact(Contact c) {
        this.contact = c;
        refreshView();
    }

    private void performAction() {
        // The state picks the action. With `follow` true and `pinged` false the button shows
        // `btn_ping` and pings. With `follow` false it requests friendship. A disabled state
        // (pinged, or request sent) receives no clicks.
        if (contact.follow) {
            pingAction();
        } else {
            requestFriendship();
        }
        refreshView();
    }

    private void pingAction() {
        // Marked as pinged before the task starts, so the following `refreshView` already shows
        // the disabled `btn_pinged`.
        getActivity().getContactsManager().setPinged(contact);
        TaskCompleteCallback callback = new TaskCompleteCallback() {
            @Override
            public void onComplete(Object result) {
                // Only a null result undoes the ping. The listener fires once right after the task
                // starts and again here, so it can fire twice for one click.
                if (result == null) {
                    getActivity().getContactsManager().clearPinged(contact);
                    refreshView();
                    if (onContactPingedListener != null) {
                        onContactPingedListener.onContactPinged();
                    }
                }
            }
        };
        new PingTask(getActivity()).ping(contact, callback);
        refreshView();
        if (onContactPingedListener != null) {
            onContactPingedListener.onContactPinged();
        }
    }

    private void requestFriendship() {
        // Captures the contact the request was made for, so the rollback targets it even if
        // `setContact` replaces the field before the callback runs.
        final Contact requested = contact;
        TaskCompleteCallback callback = new TaskCompleteCallback() {
            @Override
            public void onComplete(Object result) {
                if (result == null) {
                    // A failed request is undone, so the button offers it again.
                    requested.follow_request_sent = false;
                    getActivity().getContactsManager().update(requested);
                    refreshView();
                }
                if (result == null || contact == null) {
                    return;
                }
                JSONObject response = (JSONObject) result;
                try {
                    if (response.has("blocked") && response.getBoolean("blocked")) { // notify that the contact has blocked the user
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.contacts_blocked_notification), Toast.LENGTH_LONG).show();
                    }
                    // Missing keys count as false. A response holding only `"follow_request_sent":
                    // true` leaves `follow` false and the request flag true, which draws the
                    // disabled `btn_add_friend_pressed`.
                    contact.follow = response.has("follow") && response.getBoolean("follow");
                    contact.follow_request_sent = response.has("follow_request_sent") && response.getBoolean("follow_request_sent");
                    activity.getContactsManager().update(contact); // update contact in manager to reflect follow values
                    if (onContactFriendshipRequestedListener != null) {
                        onContactFriendshipRequestedListener.onContactFriendshipRequested();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                refreshView();
            }
        };
        // Set before the task starts so the button turns disabled straight away, and a second
        // click cannot send a second request.
        contact.follow_request_sent = true;
        getActivity().getContactsManager().update(contact);
        refreshView();
        new FollowTask(getActivity()).follow(contact, callback);
        if (onContactFriendshipRequestedListener != null) {
            onContactFriendshipRequestedListener.onContactFriendshipRequested();
        }

    }

    private void refreshView() {
        // The session's own user gets no button at all.
        if (contact.id == (getActivity().getSessionManager().getUserId())) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            if (contact.follow) {
                if (contact.pinged) {
                    setBackgroundResource(R.drawable.btn_pinged);
                    setEnabled(false);
                } else {
                    setBackgroundResource(R.drawable.btn_ping);
                    setEnabled(true);
                }
            } else {
                if (contact.follow_request_sent) {
                    setBackgroundResource(R.drawable.btn_add_friend_pressed);
                    setEnabled(false);
                } else {
                    setBackgroundResource(R.drawable.btn_add_friend);
                    setEnabled(true);
                }
            }
        }
    }

    /**
     * Lazily casts and caches the context, so the view works before `init` has stored `activity`.
     */
    private DefaultActivity getActivity() {
        if (activity == null) {
            activity = (DefaultActivity) getContext();
        }
        return activity;
    }

    public void setOnContactPingedListener(OnContactPingedListener onContactPingedListener) {
        this.onContactPingedListener = onContactPingedListener;
    }

    public static interface OnContactPingedListener {

        void onContactPinged();
    }

    public static interface OnContactFriendshipRequestedListener {

        void onContactFriendshipRequested();
    }

}
