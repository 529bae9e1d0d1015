/*
 * Puts one ProfileFragment in the activity's content area and hands it the contact from the
 * launching intent once the fragment's views exist.
 */
package io.pov.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import io.pov.data.Contact;
import io.pov.fragments.ProfileFragment;

/**
 * Hosts ProfileFragment for the contact given in the "contact" extra.
 */
public class ProfileActivity extends DefaultActivity {

    public static final String CONTACT_KEY = "contact";

    /**
     * onCreate looks up a fragment restored after recreation under this tag, so a second one is
     * not added on top.
     */
    private static final String FRAGMENT_TAG = "profile";

    private ProfileFragment profileFragment;
    /**
     * Keeps onStart from passing the contact again each time the activity comes back; a recreated
     * activity starts at false and sets it once more.
     */
    private boolean contactShown = false;

    public static void show(Context context, Contact contact) {
        Intent intent = new Intent(context, ProfileActivity.class);
        // The cast selects the Parcelable overload of putExtra, which getParcelableExtra in
        // onStart reads back.
        intent.putExtra(CONTACT_KEY, (Parcelable) contact);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        profileFragment = (ProfileFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (profileFragment == null) {
            profileFragment = new ProfileFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, profileFragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The fragment's views exist only from here on, and setContact draws into them.
        Contact contact = getIntent().getParcelableExtra(CONTACT_KEY);
        if (!contactShown && contact != null) {
            profileFragment.setContact(contact);
            contactShown = true;
        }
    }
}
