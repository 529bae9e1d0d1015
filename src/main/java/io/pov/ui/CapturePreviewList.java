/*
 * Builds a pull-to-refresh list whose content is a MergeAdapter rebuilt from scratch on each
 * change: the preview header, then a titled section of selectable requesters, then a titled
 * read-only extras section, then a button row that forwards clicks to the friends-selector
 * listener. Selection changes in the requesters adapter flow through selectionChanged, which first
 * notifies the outside listener, then sets extrasHidden (and clears extras if there are any)
 * before rebuilding. setRequesters and setExtras replace a backing list, reset that adapter's
 * selection and rebuild. One RequestersAdapter class draws both sections, with toggles only in the
 * requesters one.
 */
package io.pov.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.commonsware.cwac.merge.MergeAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.pov.R;
import io.pov.data.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Custom ListView with preview image, contacts request toggle buttons,
 * hidden extras toggler, etc.
 * 
 */
public class CapturePreviewList extends PullToRefreshListView {

	private CapturePreviewView previewHeader;

	private RequestersAdapter requestersAdapter;
	/**
	 * Built with showCheckbox false, so its rows get no toggle and no click handling.
	 */
	private RequestersAdapter extrasAdapter; // extra contacts, read-only

	/**
	 * These lists are the same objects the adapters hold after setContacts, so clearing extras
	 * also empties what extrasAdapter draws.
	 */
	private ArrayList<Contact> requesters = new ArrayList<Contact>();
	private ArrayList<Contact> extras = new ArrayList<Contact>();

	/**
	 * When true, addContactAdapters leaves out both the extras section and the selector button. It
	 * is set while any requester is selected or after extras are dropped, and cleared when the
	 * selection becomes empty.
	 */
	private boolean extrasHidden = false;

	/**
	 * Replaced on every resetAdapters call rather than edited, so sections appear or vanish only
	 * through a rebuild.
	 */
	private MergeAdapter adapter;

	private RequestersAdapter.OnSelectionChangedListener onSelectionChangedListener;
	private OnClickListener onShowFriendsSelectorClick;

	public CapturePreviewList(Context ctx) {
		super(ctx);
		init();
	}

	public CapturePreviewList(Context ctx, AttributeSet attr) {
		super(ctx, attr);
		init();
	}

	public CapturePreviewView getPreviewView() {
		return previewHeader;
	}

	public void setOnSelectionChangedListener(RequestersAdapter.OnSelectionChangedListener l) {
		this.onSelectionChangedListener = l;
	}

	public void setOnShowFriendsSelectorClick(OnClickListener l) {
		this.onShowFriendsSelectorClick = l;
	}

	/**
	 * The header and both adapters must exist before resetAdapters adds them. Both lists are empty
	 * at this point, so the first build holds only the header and the button.
	 */
	private void init() {
		this.previewHeader = new CapturePreviewView(getContext());
		previewHeader.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));

		// init contact selection adapter
		this.requestersAdapter = new RequestersAdapter(getContext(), requesters,
				true);
		requestersAdapter
				.setOnSelectionChangedListener(this.selectionChanged);

		// init extra contacts adapter
		this.extrasAdapter = new RequestersAdapter(getContext(), extras, false);

		resetAdapters();

	}

	/**
	 * Section order is fixed: header, requesters, extras, button. Passing a new adapter to
	 * setAdapter redraws the whole list each time.
	 */
	private void resetAdapters() {
		adapter = new MergeAdapter();
		addPreviewView();
		addContactAdapters();
		setAdapter(adapter);
	}

	private void addPreviewView() {
		adapter.addView(previewHeader);
	}

	private void addContactAdapters() {
		// An empty section is skipped together with its title, so with no requesters and no extras
		// only the header and, unless hidden, the button remain.
		if (requesters.size() > 0) {
			adapter.addView(getGroupTitleView(getContext().getString(
					R.string.requesters_pingers_title)));
			adapter.addAdapter(requestersAdapter);
		}

		if (extras.size() > 0 && !extrasHidden) {
			adapter.addView(getGroupTitleView(getContext().getString(
					R.string.requesters_extras_title)));
			adapter.addAdapter(extrasAdapter);
		}

		// add the button that opens the friends selector
		if (!extrasHidden)
			adapter.addView(getExtrasButtonView());
	}

	/**
	 * Null becomes an empty list. setContacts also gives the adapter a new selection map, so any
	 * earlier selection is lost.
	 */
	public void setRequesters(ArrayList<Contact> requesters) {
		this.requesters = requesters;
		if (this.requesters == null)
			this.requesters = new ArrayList<Contact>();
		if (requestersAdapter != null)
			requestersAdapter.setContacts(this.requesters);
		resetAdapters();
	}

	public void setExtras(ArrayList<Contact> extras) {
		this.extras = extras;
		if (this.extras == null)
			this.extras = new ArrayList<Contact>();
		if (extrasAdapter != null)
			extrasAdapter.setContacts(this.extras);
		resetAdapters();
	}

	/**
	 * Only requesters can be selected; extras never appear here.
	 */
	public ArrayList<Contact> getSelectedContacts() {
		return requestersAdapter.getSelectedContacts();
	}

	public ArrayList<Contact> getExtras() {
		return extras;
	}

	/**
	 * Called by the requesters adapter after each toggle. If extras exist, a warning toast is
	 * shown and the extras are cleared and hidden. Otherwise extras are hidden while any requester
	 * is selected and shown again when none is. Example: selecting one of two requesters with no
	 * extras sets extrasHidden, and the rebuild drops the extras section and the button.
	 * Unselecting it gives size 0, extrasHidden becomes false, and the button returns.
	 */
	private RequestersAdapter.OnSelectionChangedListener selectionChanged = new RequestersAdapter.OnSelectionChangedListener() {

		@Override
		public void onSelectionChanged(List<Contact> selectedContacts) {

			if (onSelectionChangedListener != null)
				onSelectionChangedListener.onSelectionChanged(selectedContacts);

			// check that there are no extra contacts
			if (extras.size() > 0) {
				Toast
						.makeText(
								getContext(),
								getContext().getString(
										R.string.requesters_extras_private_warning),
								Toast.LENGTH_LONG).show();
				extrasHidden = true;
				extras.clear();
				resetAdapters();
			} else {
				// The !extrasHidden test skips a rebuild when a second or later selection would
				// change nothing.
				if (selectedContacts.size() > 0 && !extrasHidden) {
					extrasHidden = true;
					resetAdapters();
				} else if (selectedContacts.size() == 0) {
					extrasHidden = false;
					resetAdapters();
				}
			}

		}

	};

	/**
	 * A new, parentless title row is inflated on every rebuild.
	 */
	private View getGroupTitleView(String group) {
		View row = inflate(getContext(), R.layout.view_contacts_group_row_dark,
				null);
		TextView tv = (TextView) row.findViewById(R.id.separator_text);
		tv.setText(group);
		return row;
	}

	private View getExtrasButtonView() {
		View row = inflate(getContext(), R.layout.view_capture_extras_button,
				null);
		// The listener field is read at click time, so a listener set after the rebuild still
		// takes effect.
		row.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (onShowFriendsSelectorClick != null)
					onShowFriendsSelectorClick.onClick(view);
			}
		});
		return row;
	}

	// adapter
	// //////////////////////////////////////////////////////////////////////////////

	public static class RequestersAdapter extends BaseAdapter {

		private final Context context;
		private final boolean showCheckbox;

		private ArrayList<Contact> contacts;
		/**
		 * Selected contacts keyed by id, so entries sharing an id share one checked state.
		 */
		private HashMap<Integer, Contact> selectedContacts;

		private OnSelectionChangedListener onSelectionChangedListener;

		public RequestersAdapter(Context context, ArrayList<Contact> contacts,
				boolean showCheckbox) {
			this.context = context;
			this.showCheckbox = showCheckbox;
			setContacts(contacts);
		}

		/**
		 * Replaces the list, starts an empty selection, and asks attached views to redraw.
		 */
		public void setContacts(ArrayList<Contact> contacts) {
			this.contacts = contacts;
			this.selectedContacts = new HashMap<Integer, Contact>();
			notifyDataSetChanged();
		}

		/**
		 * Walks contacts in list order, so the result follows list order rather than click order.
		 */
		public ArrayList<Contact> getSelectedContacts() {
			ArrayList<Contact> arr = new ArrayList<Contact>();
			for (Contact c : contacts)
				if (selectedContacts.containsKey(c.id))
					arr.add(c);
			return arr;
		}

		public void setOnSelectionChangedListener(
				OnSelectionChangedListener listener) {
			this.onSelectionChangedListener = listener;
		}

		@Override
		public int getCount() {
			return this.contacts == null ? 0 : this.contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row brings its ViewHolder in its tag, which avoids repeated findViewById
			// calls. New rows are inflated through the context cast to Activity, so the adapter
			// needs an Activity context.
			View row = convertView;
			ViewHolder holder = null;

			if (row == null) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				row = inflater.inflate(R.layout.view_requesters_row, parent,
						false);
				holder = new ViewHolder();
				holder.avatar = (ImageView) row.findViewById(R.id.avatar_image);
				holder.name = (TextView) row.findViewById(R.id.contact_name);
				holder.checkbox = (ToggleButton) row
						.findViewById(R.id.select_contact);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			Contact contact = contacts.get(position);

			holder.name.setText(contact.name);

			ImageLoader.getInstance().displayImage(contact.avatar_url,
					holder.avatar);

			// Visibility and checked state are set on every bind because a recycled row still
			// shows the previous contact's state.
			holder.checkbox.setVisibility(!showCheckbox ? View.GONE
					: View.VISIBLE);
			// When the check listener fires, it reads the row's contact from this tag.
			holder.checkbox.setTag(contact);
			// A recycled row still holds the previous listener, which is dropped first so that
			// setChecked here does not fire it.
			holder.checkbox.setOnCheckedChangeListener(null);
			holder.checkbox.setChecked(selectedContacts.containsKey(contact.id));

			// Only selectable rows get a check listener and a row click. A row click toggles the
			// button, which in turn fires the check listener.
			if (showCheckbox) {

				holder.checkbox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								Contact c = (Contact) buttonView.getTag();
								if (isChecked)
									selectedContacts.put(c.id, c);
								else
									selectedContacts.remove(c.id);
								// The listener receives a freshly built list after every single
								// change.
								if (onSelectionChangedListener != null)
									onSelectionChangedListener
											.onSelectionChanged(getSelectedContacts());
							}
						});

				final ViewHolder holder1 = holder;
				row.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						holder1.checkbox.toggle();
					}
				});
			}

			return row;
		}

		public static class ViewHolder {
			public ImageView avatar;
			public TextView name;
			public ToggleButton checkbox;
		}

		public interface OnSelectionChangedListener {
			/**
			 * Callback returning the currently selected contacts
			 * 
			 * @param selectedContacts
			 */
			public void onSelectionChanged(List<Contact> selectedContacts);
		}
		
	}
	// adapter end
	// //////////////////////////////////////////////////////////////////////////////

}
