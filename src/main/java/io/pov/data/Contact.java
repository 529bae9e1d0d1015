/*
 * Holds one user record in three forms: Gson-read JSON fields, a database row read through a
 * Cursor or written as ContentValues, and an Android Parcel. The ContentValues keys and the Cursor
 * column names mirror each other, with the pinged field stored under the pov_request_sent column.
 * Identity is the numeric id alone, so equals and hashCode make lists and sets treat two records
 * with the same id as one user whatever their flags or names. The parcel form carries fewer fields
 * than the database form.
 */
package io.pov.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Comparator;

public class Contact implements Parcelable, Serializable {

	public int id;
	public String name;
	public String avatar_url;
	public String avatar_large_url;
	public boolean pinged;
	public boolean follow;
	public boolean featured;
	public boolean common;
	public boolean popular;
	public boolean recently_added;
	
	/**
	 * Both counts start at -1, so they stay -1 rather than 0 when nothing supplies them, for
	 * example through the two shorter constructors or when Gson finds no such key.
	 */
	public int followers_count = -1;
	public int following_count = -1;
	public boolean stunt;
	public boolean best;
	public String info;
	public String title;
	
	/**
	 * Gson reads the JSON key "private", which cannot be a Java field name, into is_private.
	 */
	@SerializedName("private")
	public boolean is_private;
	public boolean follow_request_sent;
	
	public Contact() {}
	
	/**
	 * The pov_request_sent argument is stored in pinged; the counts stay -1 and the flags not
	 * listed stay false.
	 */
	public Contact(int id, String name, String avatar_url, String avatar_large_url, boolean pov_request_sent, boolean follow, boolean featured, boolean common, boolean is_private, boolean follow_request_sent) {
		this.id = id;
		this.name = name;
		this.avatar_url = avatar_url;
		this.avatar_large_url = avatar_large_url;
		this.follow = follow;
		this.pinged = pov_request_sent;
		this.featured = featured;
		this.common = common;
		this.is_private = is_private;
		this.follow_request_sent = follow_request_sent;
	}
	
	/**
	 * Same as the shorter constructor, plus the two counts; stunt, best, popular, recently_added
	 * and title keep their defaults.
	 */
	public Contact(int id, String name, String avatar_url, String avatar_large_url, boolean pov_request_sent, boolean follow, boolean featured, boolean common, boolean is_private, boolean follow_request_sent, int followers_count, int following_count) {
		this.id = id;
		this.name = name;
		this.avatar_url = avatar_url;
		this.avatar_large_url = avatar_large_url;
		this.follow = follow;
		this.is_private = is_private;
		this.follow_request_sent = follow_request_sent;
		this.pinged = pov_request_sent;
		this.featured = featured;
		this.common = common;
		this.followers_count = followers_count;
		this.following_count = following_count;
		this.is_private = is_private;
	}
	
	public Contact(int id, String name, String avatar_url, String avatar_large_url, boolean pov_request_sent, boolean follow, boolean featured, boolean common, boolean is_private, boolean follow_request_sent, int followers_count, int following_count, boolean stunt, String title, boolean best, boolean popular, boolean recently_added) {
		this.id = id;
		this.name = name;
		this.avatar_url = avatar_url;
		this.avatar_large_url = avatar_large_url;
		this.follow = follow;
		this.is_private = is_private;
		this.follow_request_sent = follow_request_sent;
		this.pinged = pov_request_sent;
		this.featured = featured;
		this.common = common;
		this.followers_count = followers_count;
		this.following_count = following_count;
		this.is_private = is_private;
		this.stunt = stunt;
		this.title = title;
		this.best = best;
		this.popular = popular;
		this.recently_added = recently_added;
	}

	/**
	 * Reads values in exactly the order writeToParcel writes them: id, name, avatar_url, then six
	 * 1/0 ints for follow, pinged, featured, common, is_private and follow_request_sent. Fields
	 * not in the parcel keep their defaults, so both counts come back as -1.
	 */
	private Contact(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.avatar_url = in.readString();
		this.follow = (in.readInt() == 1? true:false);
		this.pinged = (in.readInt() == 1? true:false);
		this.featured = (in.readInt() == 1? true:false);
		this.common = (in.readInt() == 1? true:false);
		this.is_private = (in.readInt() == 1? true:false);
		this.follow_request_sent = (in.readInt() == 1? true:false);
	}
	
	/**
	 * Builds from the cursor's current row, which must already be positioned and expose every
	 * named column. _id is read as a string and parsed, so a non-numeric value throws
	 * NumberFormatException. An integer column holding 1 reads as true; any other value reads as
	 * false.
	 */
	public Contact(Cursor c) {
		this(
				Integer.parseInt(c.getString(c.getColumnIndex("_id"))),
				c.getString(c.getColumnIndex("name")),
				c.getString(c.getColumnIndex("avatar_url")),
				c.getString(c.getColumnIndex("avatar_large_url")),
				c.getInt(c.getColumnIndex("pov_request_sent")) == 1,
				c.getInt(c.getColumnIndex("follow")) == 1,
				c.getInt(c.getColumnIndex("featured")) == 1,
				c.getInt(c.getColumnIndex("common")) == 1,
				c.getInt(c.getColumnIndex("is_private")) == 1,
				c.getInt(c.getColumnIndex("follow_request_sent")) == 1,
				c.getInt(c.getColumnIndex("followers_count")),
				c.getInt(c.getColumnIndex("following_count")),
				c.getInt(c.getColumnIndex("stunt")) == 1,
				c.getString(c.getColumnIndex("title")),
				c.getInt(c.getColumnIndex("best")) == 1,
				c.getInt(c.getColumnIndex("popular")) == 1,
				c.getInt(c.getColumnIndex("recently_added")) == 1
			);
	}
	
	/**
	 * Default class for obtaining the object from Parcelable data
	 */
    public static final Parcelable.Creator<Contact> CREATOR
            = new Parcelable.Creator<Contact>() {

        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The Parcel constructor reads by position, so any field added, removed or reordered here must
	 * be changed there in the same place.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeString(this.avatar_url);
		dest.writeInt((this.follow? 1:0));
		dest.writeInt((this.pinged? 1:0));
		dest.writeInt((this.featured? 1:0));
		dest.writeInt((this.common? 1:0));
		dest.writeInt((this.is_private? 1:0));
		dest.writeInt((this.follow_request_sent? 1:0));
	}
	
	@Override
	public String toString() {
		return this.id+" - "+this.name;
	}
	
	@Override
	public int hashCode() {
		// Matches equals, which also looks only at id.
		return this.id;
	}
	
	@Override
	public boolean equals(Object o) {
		// Only id decides equality: two Contacts with id 5 but different names or flags are equal,
		// which the merge in ContactsManager relies on.
		boolean result = false;
		
		if(o != null) {
			if(o == this) {
				result = true;
			}
			else if(o instanceof Contact) {
				Contact otherContact = (Contact)o;
				result = otherContact.id == this.id;
			}
		}
		
		return result;
	}
	
	/**
	 * Booleans become 1 or 0 and every other field is passed as it is. The array is positional, so
	 * readers depend on this exact order, which differs from the key order of toContentValues.
	 */
	public Object[] toCursorValues() {
        return new Object[]{
            this.id,
            this.name,
            this.avatar_url,
            this.avatar_large_url,
            this.follow?1:0,
            this.is_private?1:0,
            this.follow_request_sent?1:0,
            this.featured?1:0,
            this.stunt?1:0,
            this.best?1:0,
            this.pinged?1:0,
            this.common?1:0,
            this.followers_count,
            this.following_count,
            this.title,
            this.popular?1:0,
            this.recently_added?1:0
        };
    }
	
	/**
	 * Gets a ContentValues instance with this object's data
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		
        // The id is stored as _id, the column that get, update and delete select on.
        values.put("_id", this.id);
        values.put("name", this.name);
        values.put("avatar_url", avatar_url);
        values.put("avatar_large_url", this.avatar_large_url);
        values.put("follow", this.follow);
        values.put("is_private", this.is_private);
        values.put("follow_request_sent", this.follow_request_sent);
        values.put("featured", this.featured);
        values.put("stunt", this.stunt);
        values.put("best", this.best);
        values.put("popular", this.popular);
        values.put("recently_added", this.recently_added);
        // pinged goes under pov_request_sent, the column the Cursor constructor reads it back
        // from.
        values.put("pov_request_sent", this.pinged);
        values.put("common", this.common);
        values.put("followers_count", this.followers_count);
        values.put("following_count", this.following_count);
        values.put("title", this.title);
		
		return values;
	}
	
	public String getFirstName() {
		String firstName = this.name;
		
		if(firstName != null && firstName.length() > 0) {
			// Keeps the text before the first space, for example "Ana Lopez" gives "Ana"; a name
			// with no space comes back whole, and a null or empty name is returned unchanged.
			firstName = firstName.split(" ")[0];
		}
		
		return firstName;
	}
	
	public static class ContactsNameComparer implements Comparator<Contact> {

		@Override
		public int compare(Contact c1, Contact c2) {
			// Uses String.compareTo, which is case-sensitive and puts uppercase before lowercase;
			// both names must be non-null.
			return c1.name.compareTo(c2.name);
		}
	}
}
