// Stand-in for Google Play services' com.google.android.gms.plus.model.people.Person (plain sign-in
// stand-in): the signed-in person's profile.
package com.google.android.gms.plus.model.people;

public interface Person {
    String getId();

    String getDisplayName();
}
