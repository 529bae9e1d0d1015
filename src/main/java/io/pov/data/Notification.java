/*
 * Holds one notification as flat fields for its sender, its pov and an optional parent pov. The
 * fields are filled either from a server JSON object or from a database cursor row. getPov and
 * getSender turn those flat fields back into Pov and Contact objects.
 */
package io.pov.data;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification {
	public int id;
	public int action_type;
	public int timestamp;
	public String message;
	
	public int sender_id;
	public String sender_name;
	public String sender_avatar_url;
	public String sender_avatar_large_url;
	
	public int pov_id;
    public int pov_timestamp;
    public String pov_picture_url;
    public String pov_picture_thumb_url;
    public String pov_location;
    private int pov_likes;
    
    public int parent_pov_likes;
    public int parent_pov_id;
    public int parent_pov_timestamp;
    public String parent_pov_picture_url;
    public String parent_pov_picture_thumb_url;
    public String parent_pov_location;
    
    public boolean pov_is_private;
	
    public Notification() {}
    
	/**
	 * The sender, pov and pov_parent objects are each optional. When one is missing or JSON null,
	 * its fields keep their defaults of 0, null or false. The id, action_type and timestamp keys
	 * are required, and getInt throws JSONException when any of them is absent.
	 */
	public Notification(JSONObject notificationJson) throws JSONException {
	    JSONObject sender = null;
	    if (notificationJson.has("sender") && !notificationJson.isNull("sender")) {
	        sender = notificationJson.getJSONObject("sender");
	    }
	    JSONObject pov = null;
        if (notificationJson.has("pov") && !notificationJson.isNull("pov")) {
            pov = notificationJson.getJSONObject("pov");
        }
        JSONObject pov_parent = null;
        if (notificationJson.has("pov_parent") && !notificationJson.isNull("pov_parent")) {
            pov_parent = notificationJson.getJSONObject("pov_parent");
        }
        
        id = notificationJson.getInt("id");
        action_type = notificationJson.getInt("action_type");
        timestamp = notificationJson.getInt("timestamp");
        if (notificationJson.has("message") && !notificationJson.isNull("message")) {
            message = notificationJson.getString("message");
        }
        
        // Inside each object that is present, every key read below is required, so a single
        // missing key throws and aborts the whole constructor.
        if (sender != null) {
            sender_id = sender.getInt("id");
            sender_name = sender.getString("name");
            sender_avatar_url = sender.getString("avatar_url");
            sender_avatar_large_url = sender.getString("avatar_large_url");
        }
        
        if (pov != null) {
            pov_id = pov.getInt("id");
            pov_timestamp = pov.getInt("timestamp");
            pov_picture_url = pov.getString("picture_url");
            pov_picture_thumb_url = pov.getString("picture_thumb_url");
            pov_location = pov.getString("location");
            pov_likes = pov.getInt("likes");
            pov_is_private = pov.getBoolean("private");
        }
        
        if (pov_parent != null) {
            parent_pov_id = pov_parent.getInt("id");
            parent_pov_timestamp = pov_parent.getInt("timestamp");
            parent_pov_picture_url = pov_parent.getString("picture_url");
            parent_pov_picture_thumb_url = pov_parent.getString("picture_thumb_url");
            parent_pov_location = pov_parent.getString("location");
            parent_pov_likes = pov_parent.getInt("likes");
            // When a parent is present, its private flag overwrites the one taken from pov. Here
            // the flag is read as an integer, and only 1 counts as private.
            pov_is_private = pov_parent.getInt("private") == 1;
        }
    }
	
	/**
	 * Reads columns by position, so the order of reads must match the projection of the query that
	 * produced the cursor. It must also match the order of columns that NotificationsManager.add
	 * writes, starting with _id, action_type and timestamp.
	 */
	public Notification(Cursor cursor) {
	    int i = 0;
	    id = cursor.getInt(i++);
	    action_type = cursor.getInt(i++);
	    timestamp = cursor.getInt(i++);
	    sender_id = cursor.getInt(i++);
	    sender_name = cursor.getString(i++);
	    sender_avatar_url = cursor.getString(i++);
	    sender_avatar_large_url = cursor.getString(i++);
	    message = cursor.getString(i++);
	    pov_id = cursor.getInt(i++);
	    // The stored flag is an integer. A value of 1 means private and any other value means
	    // public.
	    pov_is_private = cursor.getInt(i++)==1;
	    pov_timestamp = cursor.getInt(i++);
	    pov_picture_url = cursor.getString(i++);
	    pov_picture_thumb_url = cursor.getString(i++);
	    pov_location = cursor.getString(i++);
	    parent_pov_id = cursor.getInt(i++);
	    parent_pov_timestamp = cursor.getInt(i++);
	    parent_pov_picture_url = cursor.getString(i++);
	    parent_pov_picture_thumb_url = cursor.getString(i++);
	    parent_pov_location = cursor.getString(i++);
	}
	
	/**
	 * The notification's sender becomes the pov's author. A parent is attached only when
	 * parent_pov_id is non-zero, and 0 is the default when no pov_parent was given. The parent
	 * gets author id 0 because the notification carries no author for it.
	 */
	public Pov getPov() {
	    Pov pov = new Pov(pov_id, sender_id, pov_picture_url, pov_location, pov_timestamp, false);
	    pov.author_avatar_url = sender_avatar_url;
	    pov.author_name = sender_name;
	    pov.likes = pov_likes;
	    pov.is_private = pov_is_private;
	    if (parent_pov_id != 0) {
	        Pov parent = new Pov(parent_pov_id, 0, parent_pov_picture_url, parent_pov_location,
	                parent_pov_timestamp, false);
	        parent.likes = parent_pov_likes;
	        pov.parent = parent;
	    }
	    return pov;
	}
	
	/**
	 * Every sender gets the same fixed flags, and only the fifth of them is true. Callers such as
	 * the friend-accepted handler adjust fields like follow afterwards.
	 */
	public Contact getSender() {
        return new Contact(sender_id, sender_name, sender_avatar_url, sender_avatar_large_url, false, false, false, false, true, false);
    }
	
}
