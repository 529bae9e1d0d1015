package io.pov.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.commonsware.cwac.merge.MergeAdapter;

import io.pov.activities.DefaultActivity;
import io.pov.activities.ProfileActivity;
import io.pov.data.Contact;

import java.util.ArrayList;

/** Custom ListView design for the Profile Activity.
 * 
 * This list view renders a profile header as its first child.
 * In addition, it reports the vertical scroll and overscroll distance through an OverScrollListener which gives us the
 * parallax effect for the Profile avatar 
 * 
 */
 public class ProfileListView extends ListView {
	private static final String TAG = ProfileListView.class.getSimpleName();
	/**
	 * In dp. init converts it to pixels, so density 2.0 gives 400 px.
	 */
	private static final int MAX_Y_OVERSCROLL_DISTANCE = 200;

	private ProfileHeader headerView;
	private ProfileContactsAdapter contactsAdapter;
	private MergeAdapter adapter;

	private ArrayList<Contact> contacts = new ArrayList<Contact>();

	private OverScrollListener overScrollListener;
	private int maxYOverscrollDistance;

	public interface OverScrollListener {
		void onOverScroll(int maxOverscrollDistance, int distance);
	}

	public ProfileListView(Context context) {
		super(context);

		init();
	}

	public ProfileListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}

	private void init() {
		// Layout previews skip setup. headerView and adapter then stay null.
		if (!isInEditMode()) {
			// Init the adapters and add the headerView
			headerView = new ProfileHeader(getContext());
			headerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			adapter = new MergeAdapter();
			// The header is the first view of the merged adapter, so contact rows start at
			// position 1.
			adapter.addView(headerView);
			
			// The AbsListView doesn't have it's own onOverScroll event so we fake it using an onScrollListener
			setOnScrollListener(scrollListener);

			final float density = getContext().getResources().getDisplayMetrics().density;
			maxYOverscrollDistance = (int) (density * MAX_Y_OVERSCROLL_DISTANCE);

			setScrollingCacheEnabled(false);
		
			hookEvents();
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	/** The callback method is called by the scrolling system and we then dispatch it via a callback */
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		if (overScrollListener != null) {
			// At the top of the list scrollY is negative while overscrolling. Negating it reports
			// a positive pull distance.
			overScrollListener.onOverScroll(maxYOverscrollDistance, -scrollY);
		}

		// The maxOverScrollY passed in is replaced with the density-scaled limit, so the pull is
		// capped at 200 dp.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxYOverscrollDistance, isTouchEvent);
	}

	/** Dumb onScrollListener, we will use it to capture the Overscroll */
	private OnScrollListener scrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			int scroll = 0;
			
			// Once the header has scrolled off, a fixed 1000 is reported instead of a real offset.
			if (firstVisibleItem > 0) {
				scroll = 1000;
			} else if (totalItemCount > 0) {
				// While the header is the first visible item, its offset above the list top is the
				// scroll distance.
				scroll = -getChildAt(0).getTop();
			}
			
			if (overScrollListener != null) {
				overScrollListener.onOverScroll(maxYOverscrollDistance, scroll);
			}
		}
	};

	/**
	 * The first call builds the contacts adapter and attaches the merged adapter. The list, header
	 * included, shows nothing before that. Later calls only refill. The context must be a
	 * DefaultActivity.
	 */
	public void refreshView() {
		if (contactsAdapter == null) {
			DefaultActivity act = (DefaultActivity) getContext();
			contactsAdapter = new ProfileContactsAdapter(act, contacts);
			adapter.addAdapter(contactsAdapter);
			setAdapter(adapter);
		} else {
			contactsAdapter.refill(contacts);
		}
	}

	private void hookEvents() {
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracts 1 because position 0 is the header row.
				final Contact contact = contactsAdapter.getItem(position - 1);
				if (contact != null) {
					openContactProfile(contact);
				}
			}
		});
	}

	private void openContactProfile(Contact contact) {
		ProfileActivity.show(getContext(), contact);
	}

	public void setOverScrollListener(OverScrollListener listener) {
		overScrollListener = listener;
	}

	/**
	 * Copies into the held list. Passing null leaves it empty.
	 */
	public void setContacts(ArrayList<Contact> contacts) {
		this.contacts.clear();

		if (contacts != null) {
			this.contacts.addAll(contacts);
		}

		refreshView();
	}

	public ProfileHeader getHeaderView() {
		return headerView;
	}
}
