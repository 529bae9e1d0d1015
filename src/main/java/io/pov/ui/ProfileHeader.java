/*
 * Profile header that shows a contact's latest pov with its age and place, or a loading or no-pov
 * message instead, plus the contact's name and a friends button label. setPov and setContact each
 * store their argument and rerun refreshView, which redraws everything from both fields. Because
 * of that, the contact has to be set before any call to setPov. A flag recording whether setPov
 * has run tells "not fetched yet" apart from "fetched, none".
 */
package io.pov.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.pov.R;
import io.pov.data.Contact;
import io.pov.data.Pov;
import io.pov.data.SessionManager;
import io.pov.util.TimeUtil;

public class ProfileHeader extends LinearLayout {
	private static final String TAG = ProfileHeader.class.getSimpleName();

	private PovView povView;
	private TextView contactName;
	private TextView povTimestamp;
	private TextView nopovDescription;
	private Button showFriends;
	private View followRequestedBar;

	private Contact contact;
	private Pov pov;

	/**
	 * Turns true on the first setPov, even one with null, so a null pov afterwards reads as no pov
	 * rather than still loading.
	 */
	private boolean povLoaded = false;

	public ProfileHeader(Context context) {
		super(context, null);
		initView();
	}

	/** First initialization, inflate the view and look up its children */
	private void initView() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.view_profile_header, this, true);
		povView = (PovView) v.findViewById(R.id.profile_pov_view);
		contactName = (TextView) v.findViewById(R.id.profile_name);
		povTimestamp = (TextView) v.findViewById(R.id.profile_pov_timestamp);
		nopovDescription = (TextView) v.findViewById(R.id.profile_nopov_description);
		showFriends = (Button) v.findViewById(R.id.profile_contacts_show);
		followRequestedBar = v.findViewById(R.id.profile_follow_requested);
	}

	public void setPov(Pov pov) {
		this.pov = pov;
		povLoaded = true;
		refreshView();
	}

	/** Show the latest pov view */
	private void showPov() {
		povView.setPov(pov);
		povView.setVisibility(View.VISIBLE);
		povView.setHeaderVisible(false);
		povView.getViewHolder().shareButton.setVisibility(View.GONE);
		nopovDescription.setVisibility(View.GONE);

		// Fades the pov in over 400 ms; refreshView calls this on every update, so a later
		// setContact replays the fade.
		AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
		fadeInAnimation.setDuration(400);
		povView.startAnimation(fadeInAnimation);
	}
	
	/** Set the data for this view */
	public void setContact(Contact contact) {
		this.contact = contact;
		refreshView();
	}

	/** Show the user data */
	private void refreshView() {
		if (pov != null) {
			showPov();

			nopovDescription.setVisibility(GONE);

			// Age in seconds, because pov_timestamp is compared with the clock divided by 1000;
			// e.g. now 1,000,060 s and a stamp of 1,000,000 gives 60.
			long timeDiff = (System.currentTimeMillis() / 1000L) - pov.pov_timestamp;
			StringBuilder subtext = new StringBuilder(TimeUtil.timestampToHumanReadable(timeDiff));

			// Only the part before the first comma is kept, so "Paris, France" shows as "Paris"
			// after a bullet; the "location not shared" marker is matched in any case and left
			// out.
			if (pov.pov_location != null && !pov.pov_location.equalsIgnoreCase("location not shared")) {
				subtext.append(" \u2022 ").append(pov.pov_location.split(",")[0]);
			}

			povTimestamp.setText(subtext);
			povTimestamp.setVisibility(View.VISIBLE);

		} else {
			povTimestamp.setVisibility(View.GONE);

			if (!povLoaded) {
				nopovDescription.setVisibility(View.VISIBLE);
				nopovDescription.setText(getContext().getString(R.string.profile_loading));
			} else {
				nopovDescription.setVisibility(View.VISIBLE);
				nopovDescription.setText(getContext().getResources().getString(R.string.profile_nopov_description));
			}
		}

		contactName.setText(contact.name); 

		// The user's own profile or a followed contact gets the full friends label; anyone else
		// gets the mutual friends label.
		if (contact.follow || contact.id == (new SessionManager(getContext())).getUserId()) {
			showFriends.setText(getContext().getResources().getString(R.string.profile_friends));
		} else {
			showFriends.setText(getContext().getResources().getString(R.string.profile_mutual_friends));
		}
	}

	public void toggleFriendRequestBar(boolean show) {
		if (show) {
			followRequestedBar.setVisibility(VISIBLE);
		} else {
			followRequestedBar.setVisibility(GONE);
		}
	}
}
