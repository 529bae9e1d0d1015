package com.beltatro.android.client.models;

/**
 * The signed-in user's profile; filled by Gson.
 */
public class User {

    String id;
    String name;
    String email;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
