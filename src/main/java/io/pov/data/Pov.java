/*
 * Models one pov with author details, picture URLs, location, timestamp, likes, a privacy flag, an
 * optional parent and the contacts who asked for it. A Pov can be built from arguments, parsed
 * from JSON with Gson, or passed through a Parcel. writeToParcel and the Parcel constructor must
 * keep the same field order. getTimestampLocation builds a short display line from the pov's age
 * and its location.
 */
package io.pov.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import io.pov.util.TimeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Pov implements Parcelable, Serializable {

	public int id;
	public int author_id;
	public String author_name;
	public String author_avatar_url;
	public String author_avatar_large_url;
	public String pov_url;
	public String pov_thumb_url;
	public String pov_location;
	public int pov_timestamp;
	public int likes;
	public Pov parent;
	/**
	 * The JSON key "private" maps onto this field for Gson.
	 */
	@SerializedName("private")
	public boolean is_private;
	
	public List<Contact> asked_by;
	public boolean asked_back = false;
	public boolean liked = false;

    public Pov() {}
    
    /**
     * Leaves the author name, avatars, thumbnail and likes at their defaults, and liked stays
     * false.
     */
    public Pov(int id, int author_id, String url, String location, int timestamp,
            boolean askedBack) {
        this.id = id;
        this.author_id = author_id;
        this.pov_url = url;
        this.pov_location = location;
        this.pov_timestamp = timestamp;
        this.asked_back = askedBack;
    }
    
    public Pov(int id, int author_id, String url, String location, int timestamp,
            boolean askedBack, boolean liked) {
        this.id = id;
        this.author_id = author_id;
        this.pov_url = url;
        this.pov_location = location;
        this.pov_timestamp = timestamp;
        this.asked_back = askedBack;
        this.liked = liked;
    }
    
	/**
	 * Fields must be read in exactly the order writeToParcel writes them. The parent is rebuilt
	 * recursively through CREATOR and may be null. asked_by is always a new list, even when
	 * nothing was written into it.
	 */
	public Pov(Parcel in) {
		id = in.readInt();

		author_name = in.readString();
		author_avatar_url = in.readString();
		author_avatar_large_url = in.readString();

		author_id = in.readInt();
		pov_url = in.readString();
		pov_thumb_url = in.readString();
		pov_location = in.readString();
		pov_timestamp = in.readInt();
		is_private = in.readInt() == 1;
		parent = in.readParcelable(Pov.class.getClassLoader());
        asked_by = new ArrayList<Contact>();
        in.readList(asked_by, getClass().getClassLoader());
		
	}

    /**
     * Gson parses the whole object into a temporary Pov, whose fields are then copied, so the JSON
     * keys must match the field names. The parent is parsed separately from the "parent" key.
     * Malformed JSON throws JsonSyntaxException.
     */
    public Pov(JSONObject povJSON) throws JsonSyntaxException, JSONException {
		Gson gson = new Gson();
		Pov pov = gson.fromJson(povJSON.toString(), Pov.class);
		if (povJSON.has("parent") && !povJSON.isNull("parent")) {
		    JSONObject parentPovJson = povJSON.getJSONObject("parent");
		    parent = gson.fromJson(parentPovJson.toString(), Pov.class);
		}
		id = pov.id;
		author_name = pov.author_name;
		author_id = pov.author_id;
		author_avatar_url = pov.author_avatar_url;
		author_avatar_large_url = pov.author_avatar_large_url;
		pov_url = pov.pov_url;
		pov_thumb_url = pov.pov_thumb_url;
		pov_location = pov.pov_location;
		pov_timestamp = pov.pov_timestamp;
        asked_by = pov.asked_by;
        is_private = pov.is_private;
	}

    public String getTimestampLocation() {
        // pov_timestamp is in seconds, so the current time is divided by 1000. For example, a now
        // of 1000300 s and a timestamp of 1000000 give an age of 300 s.
        long timeSince = System.currentTimeMillis()/1000 - pov_timestamp;
        StringBuilder subtext = new StringBuilder(TimeUtil.timestampToHumanReadable(timeSince));
        // Keeps only the text before the first comma, so "Springfield, USA" is shown as " •
        // Springfield". A location of "location not shared", in any letter case, is left out.
        if (pov_location != null && ! pov_location.equalsIgnoreCase("location not shared")) {
            subtext.append(" \u2022 ").append(pov_location.split(",")[0]);
        }
        return subtext.toString();

    }

    public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);

		out.writeString(author_name);
		out.writeString(author_avatar_url);
		out.writeString(author_avatar_large_url);

		out.writeInt(author_id);
		out.writeString(pov_url);
		out.writeString(pov_thumb_url);
		out.writeString(pov_location);
		out.writeInt(pov_timestamp);
		out.writeInt(is_private ? 1 : 0);
		// A null parent is written as a null marker, which readParcelable turns back into null.
		out.writeParcelable(parent, 0);
        out.writeList(asked_by);
	}

	public static final Parcelable.Creator<Pov> CREATOR = new Parcelable.Creator<Pov>() {
		public Pov createFromParcel(Parcel in) {
			return new Pov(in);
		}

		public Pov[] newArray(int size) {
			return new Pov[size];
		}
	};

    @Override
    public String toString() {
        return id + " - " + author_name;
    }


}
