/*
 * Supplies list rows for a set of contacts, each row showing a name, an avatar and a ping button.
 * For each row, the ContactsManager entry with the same id is shown instead of the passed item
 * whenever one exists. Rows are inflated once and reused through a ViewHolder tag; refill swaps
 * the whole list and tells the list view to redraw.
 */
package io.pov.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.pov.R;
import io.pov.activities.DefaultActivity;
import io.pov.data.Contact;
import io.pov.data.ContactsManager;
import io.pov.data.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class ProfileContactsAdapter extends BaseAdapter {
    public static final String TAG = ProfileContactsAdapter.class.getSimpleName();
	/**
	 * Static, so every new adapter overwrites it and all instances share the most recent inflater.
	 */
	private static LayoutInflater inflater = null;

    private ImageLoader imageLoader = ImageLoader.getInstance();
	private DefaultActivity activity;
	private List<Contact> contacts;
	private ContactsManager contactsManager;
	private SessionManager sessionManager;

	public ProfileContactsAdapter(DefaultActivity defaultActivity, List<Contact> items) {
		this.activity = defaultActivity;
		ProfileContactsAdapter.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.contacts = items;
		this.contactsManager = new ContactsManager(defaultActivity.getBaseContext());
		this.sessionManager = new SessionManager(defaultActivity.getBaseContext());
	}

	public void refill(ArrayList<Contact> newItems) {
		this.contacts = newItems;
		notifyDataSetChanged();
	}

	public int getCount() {
		// A null list yields zero rows rather than throwing.
		return this.contacts == null ? 0 : this.contacts.size();
	}

	public Contact getItem(int position) {
		return this.contacts.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, matching hasStableIds returning false.
		return 0L;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		Contact rowItem = getItem(position);
		// The stored entry, when present, replaces the list item so the row shows that record.
		Contact c = this.contactsManager.get(rowItem.id);
		if (c != null) {
			rowItem = c;
		}
		if (view == null) {
			view = inflater.inflate(R.layout.view_contacts_row, null);
			holder = new ViewHolder();
			holder.rowTitle = ((TextView) view.findViewById(R.id.contact_name));
			holder.rowIcon = ((ImageView) view.findViewById(R.id.avatar_image));
			holder.rowButton = ((PingButton) view.findViewById(R.id.ping_button));

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		prepareContact(holder, rowItem);
		return view;
	}

	private void prepareContact(ViewHolder holder, Contact contact) {
		holder.rowButton.setContact(contact);
		holder.rowTitle.setText(contact.name);
        // Clears the recycled row's previous avatar before the asynchronous load starts.
        holder.rowIcon.setImageBitmap(null);
        imageLoader.displayImage(contact.avatar_url, holder.rowIcon);
	}

	public boolean hasStableIds() {
		return false;
	}

	public class ViewHolder {
		public PingButton rowButton;
		public ImageView rowIcon;
		public TextView rowTitle;

		public ViewHolder() {
		}
	}
}
