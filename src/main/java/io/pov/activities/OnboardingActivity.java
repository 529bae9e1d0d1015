/*
 * Walks a new user through two pages, a sample feed and a contacts list, and then opens the main
 * screen in first-run mode. The three buttons start disabled and become usable only through the
 * setHighlight methods. The contacts button acts in two steps: the first press moves to contacts
 * and shows a ping tip, the second opens MainActivity with FIRST_TIME_KEY and finishes this
 * screen. Page selection swaps which buttons are visible, and contacts are fetched on creation and
 * again seven seconds later.
 */
package io.pov.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import io.pov.R;
import io.pov.fragments.OnboardingContactsFragment;
import io.pov.fragments.OnboardingFeedFragment;
import io.pov.ui.StoppableViewPager;

import java.util.ArrayList;

public class OnboardingActivity extends DefaultActivity implements ViewPager.OnPageChangeListener {

	private static final String TAG = OnboardingActivity.class.getSimpleName();
	private ViewsAdapter viewsAdapter;
	private ImageButton contactsButton, activityButton, homeLeftButton;
	private StoppableViewPager viewPager;
	private boolean contactsShowed = false;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

		viewPager = (StoppableViewPager) findViewById(R.id.pager);
		contactsButton = (ImageButton) findViewById(R.id.onboarding_contacts_button);
		activityButton = (ImageButton) findViewById(R.id.onboarding_activity_button);
		homeLeftButton = (ImageButton) findViewById(R.id.onboarding_home_left_button);
		// Buttons stay disabled until a setHighlight call passes true.
		homeLeftButton.setEnabled(false);
		contactsButton.setEnabled(false);
		activityButton.setEnabled(false);

		setPagerFragments();

		getContactsManager().fetchContacts();

		// A second contacts fetch is posted to run 7000 ms after creation, on the UI thread.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				getContactsManager().fetchContacts();
			}
		}, 7000);
	}

	/**
	 * Image and enabled state change together, so an unhighlighted button cannot be pressed; the
	 * null check covers calls made before onCreate has found the views.
	 */
	public void setHighlightContactsButton(boolean on) {
		if (contactsButton != null) {
			if (on) contactsButton.setImageResource(R.drawable.button_contacts_on);
			else contactsButton.setImageResource(R.drawable.button_contacts);
			contactsButton.setEnabled(on);
		}
	}

	public void setHighlightHomeLeftButton(boolean on) {
		if (homeLeftButton != null) {
			if (on) homeLeftButton.setImageResource(R.drawable.button_home_left_on);
			else homeLeftButton.setImageResource(R.drawable.button_home_left);
			homeLeftButton.setEnabled(on);
		}
	}

	/**
	 * contactsShowed marks the first press. If the contacts fragment is not yet added, the tip is
	 * skipped for that press while the flag is still set, so the next press goes to the main
	 * screen.
	 */
	public void onShowContactsClick(View v) {
		if (!contactsShowed) {
			contactsShowed = true;
			viewPager.setCurrentItem(1, true);
			OnboardingContactsFragment ff = (OnboardingContactsFragment)viewsAdapter.getFragment(1);
			if (ff!= null && ff.isAdded()) {
				ff.showPingTip();
			}
		}
		else {
			// FIRST_TIME_KEY makes MainActivity's onResume open its contacts page and report
			// isFirstTime.
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra(MainActivity.FIRST_TIME_KEY, true);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Moves back to the sample feed and, if that fragment is added, shows its sample post.
	 */
	public void onHomeClick(View view) {
		viewPager.setCurrentItem(0, true);
		OnboardingFeedFragment ff = (OnboardingFeedFragment)viewsAdapter.getFragment(0);
		if (ff!= null && ff.isAdded()) {
			ff.showFakePov();
		}
	}

	/**
	 * Tab order fixes position 0 as the feed and 1 as contacts, which the click handlers and
	 * onPageSelected use. The activity, not the adapter, is the page listener here.
	 */
	private void setPagerFragments() {
		viewsAdapter = new ViewsAdapter(this, viewPager, R.id.pager);
		viewsAdapter.addTab(OnboardingFeedFragment.class, null);
		viewsAdapter.addTab(OnboardingContactsFragment.class, null);
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(this);
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Position 0 shows the activity and contacts buttons and hides the home-left button; position
	 * 1 does the reverse.
	 */
	public void onPageSelected(int position) {
		if (position == 0) {
			homeLeftButton.setVisibility(View.GONE);
			activityButton.setVisibility(View.VISIBLE);
			contactsButton.setVisibility(View.VISIBLE);
		}
		else if (position == 1) {
			homeLeftButton.setVisibility(View.VISIBLE);
			activityButton.setVisibility(View.GONE);
			contactsButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * getCount is fixed at 2, matching the two addTab calls; getFragment casts the context to
	 * OnboardingActivity, so the adapter must be built with that activity.
	 */
	public static class ViewsAdapter extends FragmentPagerAdapter {
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		private final Context mContext;
		private final ViewPager mViewPager;
		private int mViewId;

		public ViewsAdapter(SherlockFragmentActivity activity, ViewPager pager, int viewId) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mViewId = viewId;
			mViewPager = pager;
			mViewPager.setAdapter(this);
		}

		@Override
		public int getCount() {
			return 2;
		}

		public CharSequence getPageTitle(int position) {
			// Pages have no titles.
			return "";
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			Fragment fragment = Fragment.instantiate(mContext, info.clss.getName(), info.args);
			return fragment;
		}

		public void addTab(Class<?> clss, Bundle args) {
			TabInfo info = new TabInfo(clss, args);
			mTabs.add(info);
			notifyDataSetChanged();
		}

		public Fragment getFragment(int index) {
			return ((OnboardingActivity)mContext).getSupportFragmentManager().findFragmentByTag(makeFragmentName(mViewId, index));
		}
		// Same tag format FragmentPagerAdapter uses for the fragments it adds
		private String makeFragmentName(int viewId, int index) {
			return "android:switcher:" + viewId + ":" + index;
		}

		public class TabInfo {
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(Class<?> _class, Bundle _args) {
				clss = _class;
				args = _args;
			}
		}
	}
}
