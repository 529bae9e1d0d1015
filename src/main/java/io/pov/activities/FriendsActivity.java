/*
 * Shows a two-tab pager of friend requests and invites beneath a tab indicator. The adapter
 * records each tab's fragment class and arguments, creates fragments from them on demand, and
 * rebuilds the tag the pager gives each fragment so an existing one can be found again. On every
 * resume the pager jumps, without animation, to the tab named in the intent. Without that extra it
 * goes to requests when there are unread ones and to invites otherwise.
 */
package io.pov.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.viewpagerindicator.TabPageIndicator;

import io.pov.R;
import io.pov.fragments.FriendInviteFragment;
import io.pov.fragments.FriendRequestsFragment;
import io.pov.ui.StoppableViewPager;

import java.util.ArrayList;

public class FriendsActivity extends DefaultActivity {

    private static final String TAG = FriendsActivity.class.getSimpleName();

    public static final int TAB_REQUESTS = 0;
    public static final int TAB_INVITES = 1;
    public static final int TAB_SUGGESTED = 2;

    public static final String OPEN_TAB = "open_tab";

    private StoppableViewPager viewPager;
    private TabPageIndicator titleIndicator;

    /**
     * Sets both the page count and the titles, so it needs one entry for each tab added in
     * setPagerFragments.
     */
    private static final String[] TITLES = new String[]{"Requests", "Invite"};

    private ViewsAdapter viewsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friends);

        viewPager = (StoppableViewPager) findViewById(R.id.pager);
        titleIndicator = (TabPageIndicator) findViewById(R.id.titles);
        setPagerFragments();
        titleIndicator.setViewPager(viewPager);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Add Friends");
        getSupportActionBar().setLogo(R.drawable.ic_logo_white);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (getFriendRequestsManager().getUnreadCount() > 0) {
            // Example: with no OPEN_TAB extra, 3 unread requests open the requests tab and 0
            // unread open the invites tab. An OPEN_TAB extra overrides both defaults.
            viewPager.setCurrentItem(getIntent().getIntExtra(OPEN_TAB, TAB_REQUESTS), false);
        } else {
            viewPager.setCurrentItem(getIntent().getIntExtra(OPEN_TAB, TAB_INVITES), false);
        }

    }

    private void setPagerFragments() {
        // The adapter's constructor sets itself on the pager, and R.id.pager must be the pager's
        // own id so that getFragment builds matching tags.
        viewsAdapter = new ViewsAdapter(this, viewPager, R.id.pager);
        viewsAdapter.addTab(FriendRequestsFragment.class, null);
        viewsAdapter.addTab(FriendInviteFragment.class, null);
        viewPager.setCurrentItem(TAB_REQUESTS);
    }

    public static class ViewsAdapter extends FragmentPagerAdapter {
        private final Context mContext;
        private int mViewId;
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        private final ViewPager mViewPager;

        public class TabInfo {
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(Class<?> _class, Bundle _args) {
                clss = _class;
                args = _args;
            }
        }

        public ViewsAdapter(SherlockFragmentActivity activity, ViewPager pager, int viewId) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mViewId = viewId;
            mViewPager = pager;
            mViewPager.setAdapter(this);
        }

        @Override
        public int getCount() {
            // The count comes from TITLES, not mTabs. Since getItem indexes mTabs, it must hold at
            // least TITLES.length tabs.
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Example: position 1 gives "INVITE"; the modulo keeps any position inside the array.
            return TITLES[position % TITLES.length].toUpperCase();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            // The fragment is built from the stored class name and arguments.
            Fragment f = Fragment.instantiate(mContext, info.clss.getName(), info.args);
            return f;
        }

        public void addTab(Class<?> clss, Bundle args) {
            TabInfo info = new TabInfo(clss, args);
            mTabs.add(info);
            notifyDataSetChanged();
        }

        public Fragment getFragment(int index) {
            // Returns null until the pager has created the fragment at that index.
            return ((SherlockFragmentActivity) mContext).getSupportFragmentManager()
                    .findFragmentByTag(makeFragmentName(mViewId, index));
        }

        /**
         * Matches the tag FragmentPagerAdapter gives the fragments it adds; index 1 yields
         * "android:switcher:<viewId>:1".
         */
        private String makeFragmentName(int viewId, int index) {
            return "android:switcher:" + viewId + ":" + index;
        }

    }

}
