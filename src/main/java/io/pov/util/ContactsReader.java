package io.pov.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's contacts, as read from the ContactsContract provider (one row per phone number,
 * see FriendInviteList.Adapter.CursorLoader), and the invite recipient made from each row.
 */
public class ContactsReader {

    /**
     * One phone-book entry: display name, e-mail (may be null), phone number, and the content
     * URI of its photo (may be null).
     */
    public static class Contact {

        public final String name;
        public final String email;
        public final String phoneNumber;
        public final String photoUri;

        public Contact(String name, String email, String phoneNumber, String photoUri) {
            this.name = name;
            this.email = email;
            this.phoneNumber = phoneNumber;
            this.photoUri = photoUri;
        }

        /**
         * The invite recipient sent in POST /users/{id}/invite ("recipients" array):
         * {"name": ..., "email": ..., "phone_number": ...}, keys with a null value left out. The
         * photo stays on the phone.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.putOpt("name", name);
            json.putOpt("email", email);
            json.putOpt("phone_number", phoneNumber);
            return json;
        }
    }
}
