package io.pov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import io.pov.api.TaskCompleteCallback;
import io.pov.data.InvitesManager;
import io.pov.ui.FriendInviteList;
import io.pov.util.ContactsReader;

import java.util.ArrayList;
import java.util.List;

/**
 * FriendsActivity's Invite tab: the phone's contacts, of which the user picks numbers and sends
 * them invites. By the invite mode the server gave (SessionManager.getInviteMode) the server sends
 * them, or the phone's SMS app opens with the invite permalink.
 */
public class FriendInviteFragment extends DefaultFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = FriendInviteFragment.class.getSimpleName();

    /**
     * Invites go out as one SMS from the phone, with the user's invite permalink. Also used while
     * no mode is known (-1).
     */
    public static final int INVITE_MODE_SMS = 0;
    /**
     * The server sends the invites.
     */
    public static final int INVITE_MODE_SERVER = 1;

    private FriendInviteList inviteList;
    private FriendInviteList.Adapter adapter;
    private InvitesManager invitesManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);

        inviteList = new FriendInviteList(getActivity(), null);
        view.addView(inviteList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button sendButton = new Button(getActivity());
        sendButton.setText("Send invites");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInvites();
            }
        });
        view.addView(sendButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        invitesManager = new InvitesManager(getActivity());
        adapter = new FriendInviteList.Adapter(getActivity());
        inviteList.setAdapter(adapter);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new FriendInviteList.Adapter.CursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /**
     * Sends the numbers picked so far; they are then taken off the selection (their buttons stay
     * disabled), so a second tap does not invite them again.
     */
    private void sendInvites() {
        List<String> numbers = new ArrayList<String>(adapter.getSelectedNumbers());
        if (numbers.isEmpty()) {
            Toast.makeText(getActivity(), "Pick the friends to invite", Toast.LENGTH_SHORT).show();
            return;
        }
        adapter.getSelectedNumbers().clear();

        if (getSessionManager().getInviteMode() == INVITE_MODE_SERVER) {
            TaskCompleteCallback callback = new TaskCompleteCallback() {
                private boolean reported = false;

                @Override
                public void onComplete(Object result) {
                    // One message for the whole batch.
                    if (!reported && isAdded()) {
                        reported = true;
                        Toast.makeText(getActivity(), result != null ? "Invites sent" : "Invites not sent",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            };
            for (String number : numbers) {
                invitesManager.sendInvite(new ContactsReader.Contact(null, null, number, null), callback);
            }
        } else {
            invitesManager.sendInviteSms(numbers);
        }
    }
}
