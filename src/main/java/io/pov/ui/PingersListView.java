/*
 * A vertical list of contact rows, each showing a name, an avatar and a `PingButton` that can be
 * hidden. Rows are inserted before the last child of `contactsList`, in pages counted by
 * `oldShowCount` (rows already added) and `currentShowCount` (rows wanted). `setContacts` resets
 * both counters and handles only two transitions. Going from a non-empty list to an empty one, it
 * plays the contract animation and then clears the rows. Going from empty to non-empty, it builds
 * the rows and plays the expand animation. In any other case the stored list stays as it was and
 * nothing is rebuilt, though the counters and `actionsVisible` are still reset. Each "more" click
 * raises `currentShowCount` by `showMoreStep` and appends only the new rows.
 */
package io.pov.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.pov.R;
import io.pov.activities.DefaultActivity;
import io.pov.data.Contact;
import io.pov.data.ContactsManager;
import io.pov.data.SessionManager;
import io.pov.ui.io.pov.ui.popup.ImagePopup;
import io.pov.util.Animations;

import java.util.List;

public class PingersListView extends LinearLayout {

    private static final String TAG = PingersListView.class.getSimpleName();
    private LinearLayout contactsList;
    private Button showMoreButton;

    private List<Contact> contacts;
    /**
     * The first page takes up to 1000 rows, and each "more" click adds 4.
     */
    private static final int initialShowCount = 1000;
    private static final int showMoreStep = 4;

    private int currentShowCount = initialShowCount;
    /**
     * Index of the first row not yet added; 0 means the shown rows must be removed and the list
     * rebuilt from the start.
     */
    private int oldShowCount = 0;

    private ContactsManager contactsManager;
    private SessionManager sessionManager;

    private boolean actionsVisible = false;

    public PingersListView(Context context) {
        super(context);
        initView();
    }

    public PingersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void setContacts(List<Contact> cont, boolean showActions) {
        // The managers are fetched only here. The `populateList` call from `initView` finds
        // `contacts` null and takes the empty branch, so it never needs them.
        contactsManager = ((DefaultActivity) getContext()).getContactsManager();
        sessionManager = ((DefaultActivity) getContext()).getSessionManager();

        oldShowCount = 0;
        currentShowCount = initialShowCount;
        actionsVisible = showActions;

        if ((cont == null || cont.size() == 0) && (contacts != null && contacts.size() > 0)) {
            // New list is empty and contacts are currently displayed -> contract animation
            contacts = cont;
            Animations.contract(this, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Runs after the contraction ends; with the new list empty, `populateList`
                    // removes the rows and sets this view to `GONE`.
                    populateList();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else if ((contacts == null || contacts.size() == 0) && (cont != null && cont.size() > 0)) {
            // No contacts displayed and new list has contacts -> expand animation
            contacts = cont;
            // Rows are added before the expansion starts, so the animation runs over the filled
            // list.
            populateList();
            Animations.expand(this);
        }
    }

    private void initView() {
        if (isInEditMode()) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_contacts_list, this, true);
        contactsList = (LinearLayout) v.findViewById(R.id.contacts_list);

        showMoreButton = (Button) v.findViewById(R.id.contacts_more);
        showMoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentShowCount += showMoreStep;
                populateList();
            }
        });
        // Removes every child except the last one. Rows are always inserted at `getChildCount() -
        // 1`, so that last child stays at the end.
        contactsList.removeViews(0, contactsList.getChildCount() - 1);
        populateList();
    }

    private void populateList() {
        if (contacts == null || contacts.size() == 0) {
            contactsList.removeViews(0, contactsList.getChildCount() - 1);
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);
        // A count reset by setContacts starts again from row 0, so the rows still shown go first.
        if (oldShowCount == 0)
            contactsList.removeViews(0, contactsList.getChildCount() - 1);

        // A count past the last index is clamped to the list size and hides the "more" button.
        // With 1003 contacts, 1000 > 1002 is false, so the button shows. The next click makes
        // 1004, which is clamped to 1003, so rows 1000 to 1002 are added and the button hides.
        if (currentShowCount > contacts.size() - 1) {
            currentShowCount = contacts.size();
            showMoreButton.setVisibility(GONE);
        } else {
            showMoreButton.setVisibility(VISIBLE);
        }


        // Starts from `oldShowCount`, so a "more" click appends rows and leaves the existing ones
        // in place.
        for (int i = oldShowCount; (i < currentShowCount) && (i < contacts.size()); i++) {
            Contact c = contacts.get(i);
            // Get contact from manager, it contains relationship attributes
            Contact c2 = contactsManager.get(c.id);
            if (c2 != null) {
                c = c2;
            }
            contactsList.addView(createRow(c, i), contactsList.getChildCount() - 1);
            // Advancing the counter inside the loop means that when no row is added,
            // `oldShowCount` keeps its old value.
            oldShowCount = currentShowCount;
        }
    }

    private View createRow(Contact contact, int position) {
        View row = LayoutInflater.from(getContext()).inflate(R.layout.view_contacts_row, null);
        TextView name = (TextView) row.findViewById(R.id.contact_name);
        ImageView avatar = (ImageView) row.findViewById(R.id.avatar_image);
        PingButton button = (PingButton) row.findViewById(R.id.ping_button);
        button.setContact(contact);
        // Applied after `setContact`, whose `refreshView` has already set the visibility, so a
        // hidden action overrides it.
        button.setVisibility(actionsVisible ? VISIBLE : GONE);

        // The tags carry the contact so `onAvatarClicked` can read the large avatar URL from the
        // clicked view.
        row.setTag(contact);
        avatar.setTag(contact);

        name.setText(contact.name);

        ImageLoader.getInstance().displayImage(contact.avatar_url, avatar);
        avatar.setOnClickListener(onAvatarClicked);
        return row;
    }

    private View.OnClickListener onAvatarClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.v(TAG, "Avatar clicked");
            ImagePopup img = new ImagePopup(getContext());
            img.show(v, ((Contact) v.getTag()).avatar_large_url);
        }
    };

}
