/*
 * Holds one friend request, filled by Gson from same-named JSON fields or from cursor columns 0 to
 * 2 in the order id, timestamp, sender_id.
 */
package io.pov.data;

import android.database.Cursor;

public class FriendRequest {

    public int id;

    public int timestamp;

    public int sender_id;

    public Contact sender;


    public FriendRequest (Cursor cursor) {

        id = cursor.getInt(0);
        timestamp = cursor.getInt(1);
        sender_id = cursor.getInt(2);
    }

}
