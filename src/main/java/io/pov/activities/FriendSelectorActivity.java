/*
 * Lets the user tick friends from two grouped lists, best friends first and then friends, and
 * returns the ticked contacts as the activity result. Two cursor loaders each fill one adapter.
 * Every finished load rebuilds a merge adapter that adds a titled section only for the groups the
 * contacts manager reports as present. The selection lives in a map keyed by contact id, which the
 * row toggles edit directly, and it is written to the result when the user leaves by back or by
 * the up button.
 */
package io.pov.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.MenuItem;
import com.commonsware.cwac.merge.MergeAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import io.pov.R;
import io.pov.data.Contact;
import io.pov.data.ContactsManager;
import io.pov.util.SimpleCursorLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendSelectorActivity extends DefaultActivity {
    /**
     * These are bit flags for restartGroupLoaders, not loader ids. The loaders themselves use id
     * 100 for friends and 101 for best friends.
     */
    private static final int LOADER_FRIENDS = 1;
    private static final int LOADER_BEST_FRIENDS = 2;

    public static final String SELECTED_CONTACTS_KEY = "selected_contacts";

    private ContactSelectableAdapter friendsAdapter;
    private ContactSelectableAdapter bestFriendsAdapter;
    private MergeAdapter groupsMergeAdapter;

    private ListView listView;

    /**
     * Keyed by contact id, so ticking the same contact twice keeps one entry, and rows rebound
     * while scrolling read their checked state from here.
     */
    private HashMap<Integer, Contact> selectedContacts = new HashMap<Integer, Contact>();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_friend_selector);

        friendsAdapter = new ContactSelectableAdapter(this);
        bestFriendsAdapter = new ContactSelectableAdapter(this);

        listView = (ListView) findViewById(R.id.contacts_list);
        // The two true arguments pause image loading both while scrolling and while flinging.
        listView.setOnScrollListener(new PauseOnScrollListener(
                ImageLoader.getInstance(), true, true));

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.friends_selector_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The list is shown before any cursor arrives, and each onLoadFinished calls showList
        // again once data is in.
        showList();

        initLoaders();
        // initLoaders attaches the callbacks. The restart that follows discards any existing
        // loader with those ids and queries both groups again.
        restartGroupLoaders();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives the selection.
        setResultData();
        super.onBackPressed();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Every item returns true, whether or not it is handled; only home sets the result and
        // closes the screen.
        switch (item.getItemId()) {

            case android.R.id.home:
                setResultData();
                finish();
                break;
        }

        return true;
    }

    private void setResultData() {
        Intent data = new Intent();
        data.putParcelableArrayListExtra(SELECTED_CONTACTS_KEY, getSelectedContacts());
        // The result code is always RESULT_OK, with an empty list when nothing is ticked.
        setResult(RESULT_OK, data);
    }

    private void showList() {
        groupsMergeAdapter = new MergeAdapter();
        ContactsManager cm = getContactsManager();

        // A section is added only when the manager reports contacts in that group, and best
        // friends always come first.
        if (cm.hasBestFriends()) {
            groupsMergeAdapter.addView(getGroupTitleView(getString(R.string.contacts_best_friends)));
            groupsMergeAdapter.addAdapter(bestFriendsAdapter);
        }

        if (cm.hasFriends()) {
            groupsMergeAdapter.addView(getGroupTitleView(getString(R.string.contacts_friends)));
            groupsMergeAdapter.addAdapter(friendsAdapter);
        }

        // A new merge adapter is set on every call, because the sections present can change
        // between loads.
        listView.setAdapter(groupsMergeAdapter);
        groupsMergeAdapter.notifyDataSetChanged();
    }

    private View getGroupTitleView(String group) {
        View row = getLayoutInflater().inflate(R.layout.view_contacts_group_row_dark, null);
        TextView tv = (TextView) row.findViewById(R.id.separator_text);
        tv.setText(group);
        return row;
    }


    private void restartGroupLoaders() {
        // Passes both flags: 1 | 2 = 3, so both checks below match.
        restartGroupLoaders(LOADER_FRIENDS | LOADER_BEST_FRIENDS);
    }

    private void restartGroupLoaders(int which) {
        // Example: which = 2 gives 2 & 1 = 0, so friends are skipped, and 2 & 2 = 2, so only the
        // best-friends loader (id 101) restarts.
        if ((which & LOADER_FRIENDS) == LOADER_FRIENDS) {
            getSupportLoaderManager().restartLoader(100, null, friendsLoaderCallbacks);
        }

        if ((which & LOADER_BEST_FRIENDS) == LOADER_BEST_FRIENDS) {
            getSupportLoaderManager().restartLoader(101, null, bestLoaderCallbacks);
        }
    }

    /**
     * Adds to the existing selection without clearing it; a contact whose id is already present is
     * replaced by the one passed in.
     */
    public void setSelectedContacts(List<Contact> selectedContacts) {
        for (Contact c : selectedContacts) {
            this.selectedContacts.put(c.id, c);
        }
    }

    private ArrayList<Contact> getSelectedContacts() {
        // Returns a new list, so later edits to the map do not change it. Its order follows the
        // HashMap, not the order in which contacts were ticked.
        return new ArrayList<Contact>(selectedContacts.values());
    }

    public class ContactSelectableAdapter extends CursorAdapter {

        @SuppressWarnings("deprecation")
        public ContactSelectableAdapter(Context context) {
            // Starts with no cursor; the loader callbacks supply one through swapCursor.
            super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);

            if (!(context instanceof DefaultActivity)) {
                throw new IllegalArgumentException("Context must be DefaultActivity");
            }
        }

        public class ViewHolder {
            public ImageView avatar;
            public TextView name;
            public ToggleButton checkbox;
            public View row;
        }

        @Override
        public void bindView(View row, Context context, Cursor cursor) {
            // The row's views are looked up again on every bind rather than kept on the row.
            ViewHolder holder = new ViewHolder();
            holder.avatar = (ImageView) row.findViewById(R.id.avatar_image);
            holder.name = (TextView) row.findViewById(R.id.contact_name);
            holder.checkbox = (ToggleButton) row.findViewById(R.id.select_contact);
            holder.row = row;

            Contact contact = new Contact(cursor);
            prepareContact(holder, contact, cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // Inflated without a parent; bindView fills in the returned row.
            View row = LayoutInflater.from(mContext)
                    .inflate(R.layout.view_requesters_row, null);

            ViewHolder holder = new ViewHolder();
            holder.avatar = (ImageView) row.findViewById(R.id.avatar_image);
            holder.name = (TextView) row.findViewById(R.id.contact_name);
            holder.checkbox =  (ToggleButton) row.findViewById(R.id.select_contact);
            holder.row = row;

            return row;
        }

        private void prepareContact(final ViewHolder holder, Contact contact, Cursor cursor) {
            holder.name.setText(contact.name);
            ImageLoader.getInstance().displayImage(contact.avatar_url, holder.avatar);
            holder.checkbox.setVisibility(View.VISIBLE);
            // The tag is set before setChecked, so a listener left on a recycled row acts on this
            // row's contact. Because the checked state equals membership in selectedContacts, that
            // put or remove leaves the map unchanged.
            holder.checkbox.setTag(contact);
            holder.checkbox.setChecked(selectedContacts.containsKey(contact.id));

            // Toggling writes straight into selectedContacts, and the contact is read from the
            // button's tag rather than captured from this bind.
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    Contact c = (Contact) compoundButton.getTag();

                    if (checked) {
                        selectedContacts.put(c.id, c);
                    }
                    else {
                        selectedContacts.remove(c.id);
                    }
                }
            });

            // Tapping anywhere on the row toggles the checkbox, which fires the listener above.
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.checkbox.toggle();
                }
            });
        }
    }

    private LoaderManager.LoaderCallbacks friendsLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            return new SimpleCursorLoader(FriendSelectorActivity.this) {
                @Override
                public Cursor loadInBackground() {
                    // The friends cursor comes from ContactsManager, and the loader passes it on
                    // to onLoadFinished.
                    return getContactsManager().getFriendsCursor();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
            // The cursor goes to the adapter before showList runs, so the rebuilt sections show
            // current data.
            friendsAdapter.swapCursor(cursor);
            showList();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> cursorLoader) {
            // Nothing to do
        }
    };

    private LoaderManager.LoaderCallbacks bestLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            return new SimpleCursorLoader(FriendSelectorActivity.this) {
                @Override
                public Cursor loadInBackground() {
                    // Same flow as the friends loader, using the best-friends cursor.
                    return getContactsManager().getBestFriendsCursor();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
            bestFriendsAdapter.swapCursor(cursor);
            showList();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> cursorLoader) {
            // Nothing to do
        }
    };

    private void initLoaders() {
        // Ids 100 and 101 must match those in restartGroupLoaders so that the restart replaces
        // these loaders.
        getSupportLoaderManager().initLoader(100, null, friendsLoaderCallbacks);
        getSupportLoaderManager().initLoader(101, null, bestLoaderCallbacks);
    }

}
