/*
 * Binds contact rows from a cursor and lets the user expand one followed contact at a time into an
 * inline profile panel. Each row has a FrameLayout. expandProfile puts a ContactsProfileView into
 * it with an expand animation, and collapseProfile empties it after a contract animation. The
 * adapter remembers the expanded row view and its Contact. On every bind it compares contact ids,
 * so a recycled row that still holds the panel is emptied and unhighlighted when it now shows
 * someone else. Best-status changes from a panel reach the adapter's listener one second later.
 */
package io.pov.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.pov.R;
import io.pov.activities.DefaultActivity;
import io.pov.data.Contact;
import io.pov.ui.io.pov.ui.popup.ImagePopup;
import io.pov.util.Animations;

/**
 * Adapter for displaying contacts in a ListView
 */
public class ContactsAdapter extends CursorAdapter {
    private static final String TAG = ContactsAdapter.class.getSimpleName();
    /**
     * Handed to each row's PingButton in prepareContact, so it reaches a row only when that row is
     * next bound.
     */
    private PingButton.OnContactPingedListener onContactPingedListener;
    /**
     * Read when the delayed callback fires, not when the panel is built, so the value set at that
     * moment is the one used.
     */
    private ContactsProfileView.OnBestChangedListener onBestChangedListener;

    /**
     * The expanded row view and its Contact, or both null; together they keep at most one row
     * open.
     */
    private View expandedView;
    private Contact expandedContact;

    /**
     * Starts with no cursor, which must be supplied later through the CursorAdapter API. The
     * content-observer flag makes the adapter react when the cursor's data changes.
     */
    public ContactsAdapter(Context context){
        super(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        if (!(context instanceof DefaultActivity))
            throw new IllegalArgumentException("Context must be DefaultActivity");
    }

    public void setOnContactPingedListener(PingButton.OnContactPingedListener listener){
        this.onContactPingedListener = listener;
    }

    public void setOnBestChangedListener(ContactsProfileView.OnBestChangedListener listener){
        this.onBestChangedListener = listener;
    }

    /**
     * The avatar view's tag is the Contact set in prepareContact, so the popup shows that
     * contact's large avatar.
     */
    private View.OnClickListener onAvatarClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImagePopup img = new ImagePopup(mContext);
            img.show(view, ((Contact) view.getTag()).avatar_large_url);
        }
    };

    /**
     * The clicked view is the contacts_row view, whose tag is the ViewHolder.
     */
    private View.OnClickListener onRowClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewHolder vh = (ViewHolder)view.getTag();

            // An empty holder means this row is collapsed. Closing the previously expanded row
            // first keeps only one panel open.
            if(vh.profileHolder.getChildCount() == 0){
                if(expandedView != null)
                    collapseProfile(expandedView);

                expandedView = view;
                expandedContact = (Contact)vh.profileHolder.getTag();
                expandProfile(expandedView);

            } else {
                // A non-empty holder means this is the expanded row. Its panel views are removed
                // only when the contract animation ends.
                collapseProfile(expandedView);
                expandedView = null;
                expandedContact = null;
            }

        }
    };

    /**
     * Builds a fresh ViewHolder on every bind and records the cursor position, which drives the
     * alternating background, before reading the Contact from the current cursor row.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = new ViewHolder();

        viewHolder.rowName = (TextView)view.findViewById(R.id.contact_name);
        viewHolder.rowTitle = (TextView)view.findViewById(R.id.contact_title);
        viewHolder.rowIcon = (RoundedImageView)view.findViewById(R.id.avatar_image);
        viewHolder.button = (PingButton)view.findViewById(R.id.ping_button);
        viewHolder.profileHolder = (FrameLayout)view.findViewById(R.id.contact_profile_holder);
        viewHolder.row = view.findViewById(R.id.contacts_row);
        viewHolder.rowIndex = cursor.getPosition();

        Contact contact = new Contact(cursor);

        prepareContact(viewHolder, contact, cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.view_contacts_row, null);

        ViewHolder viewHolder = new ViewHolder();

        viewHolder.rowName = (TextView)view.findViewById(R.id.contact_name);
        viewHolder.rowTitle = (TextView)view.findViewById(R.id.contact_title);
        viewHolder.rowIcon = (RoundedImageView)view.findViewById(R.id.avatar_image);
        viewHolder.button = (PingButton)view.findViewById(R.id.ping_button);
        viewHolder.profileHolder = (FrameLayout)view.findViewById(R.id.contact_profile_holder);
        viewHolder.row = view.findViewById(R.id.contacts_row);

        return view;
    }

    /**
     * Fills the row and re-attaches every listener on each bind, since the row view may be
     * recycled from another position.
     */
    private void prepareContact(ViewHolder viewHolder, Contact contact, Cursor cursor){
        viewHolder.button.setContact(contact);

        viewHolder.rowName.setText(contact.name);
        viewHolder.rowTitle.setText(contact.title);
        // Clears the previous bitmap so a recycled row does not show the old avatar while the new
        // one loads.
        viewHolder.rowIcon.setImageBitmap(null);
        viewHolder.rowIcon.setTag(contact);

        ImageLoader.getInstance().displayImage(contact.avatar_url, viewHolder.rowIcon);

        // Even positions use contacts_background and odd ones the alt color. For example, rowIndex
        // 3 gives 3 % 2 = 1, which selects the alt color.
        int bg = viewHolder.rowIndex % 2 == 0 ? R.color.contacts_background : R.color.contacts_background_alt;
        viewHolder.row.setBackgroundColor(mContext.getResources().getColor(bg));
        viewHolder.rowIcon.setBackgroundColor(mContext.getResources().getColor(bg));

        viewHolder.button.setOnContactPingedListener(onContactPingedListener);

        viewHolder.rowIcon.setOnClickListener(onAvatarClick);

        // The row tag lets onRowClicked and expandProfile find the holder, and the holder tag
        // carries the Contact the panel will show.
        viewHolder.row.setTag(viewHolder);
        viewHolder.profileHolder.setTag(contact);

        // While a row is expanded, a row bound to a different contact id loses any panel and
        // highlight. A row bound to the expanded contact keeps its highlight only while its panel
        // is still present.
        if(expandedContact != null && contact != null){
            if(expandedContact.id != contact.id) {
                viewHolder.profileHolder.removeAllViews();
                unhighlightRow(viewHolder);
            } else if(viewHolder.profileHolder.getChildCount()> 0){
                highlightRow(viewHolder);
            }
        }

        // Only followed contacts get the click handler that expands a profile; a recycled row
        // bound to any other contact loses it.
        if(contact.follow)
            viewHolder.row.setOnClickListener(onRowClicked);
        else
            viewHolder.row.setOnClickListener(null);

    }

    /**
     * Highlights the row, builds a panel for the Contact in the holder's tag and animates the
     * holder open; a null parent does nothing.
     */
    private void expandProfile(View parent){
        if(parent != null) {
            final ViewHolder viewHolder = (ViewHolder) parent.getTag();
            highlightRow(viewHolder);

            ContactsProfileView profileView = new ContactsProfileView(mContext);
            profileView.setContact((Contact) viewHolder.profileHolder.getTag());
            profileView.setOnBestChangedListener(new ContactsProfileView.OnBestChangedListener() {
                @Override
                public void onChanged(final Contact contact) {

                    // The Handler binds to the looper of the thread running onChanged, and the
                    // forward waits 1000 ms.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (onBestChangedListener != null)
                                                    onBestChangedListener.onChanged(contact);
                                            }
                                        },
                            1000);
                }
            });
            viewHolder.profileHolder.addView(profileView);

            Animations.expand(viewHolder.profileHolder);
        }
    }

    /**
     * The holder keeps its children until onAnimationEnd, so during the animation onRowClicked
     * still treats the row as expanded.
     */
    private void collapseProfile(View parent){
        if(parent != null) {
            final ViewHolder viewHolder = (ViewHolder) parent.getTag();
            Animations.contract(viewHolder.profileHolder, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    viewHolder.profileHolder.removeAllViews();
                    unhighlightRow(viewHolder);
                }
            });
        }
    }

    private void highlightRow(ViewHolder holder){
        holder.rowName.setTextColor(mContext.getResources().getColor(R.color.gray));
        int bg = mContext.getResources().getColor(R.color.profile_row_1);
        holder.row.setBackgroundColor(bg);
        holder.rowIcon.setBackgroundColor(bg);
    }

    /**
     * Restores the normal text color and the same even/odd background that prepareContact picks.
     */
    private void unhighlightRow(ViewHolder holder){
        holder.rowName.setTextColor(mContext.getResources().getColor(R.color.contacts_light_text));
        int bg = mContext.getResources().getColor(holder.rowIndex % 2 == 0 ? R.color.contacts_background : R.color.contacts_background_alt);
        holder.row.setBackgroundColor(bg);
        holder.rowIcon.setBackgroundColor(bg);
    }

    /**
     * Per-row view references, stored as the row view's tag; rowIndex is the cursor position at
     * the last bind.
     */
    public class ViewHolder {
        public TextView rowName;
        public TextView rowTitle;
        public RoundedImageView rowIcon;
        public PingButton button;
        public FrameLayout profileHolder;
        public View row;
        public int rowIndex;
    }
}
