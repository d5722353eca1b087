/*
 * Stores one user's presence in Realm, keyed by user id, with a numeric presence code and a
 * free-text message; the Gson names map the JSON keys uid, presence and presenceMessage onto the
 * fields. The constants give two groups of codes, 0 to 8 and 20 to 24, though nothing here checks
 * that mPresence holds one of them. Equality and hashing use only the user id.
 */
package io.summa.lib.model.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Presence extends RealmObject {

/**
 * Codes 20 to 24 form a separate range from the 0 to 8 status codes below; setPresence accepts any
 * int.
 */
public static final int VW_LOGGED_IN_UC_AND_INCALL = 20;
	 public static final int VW_LOGGED_ON_MOBILE_AND_FIXED =21;
	 public static final int VW_LOGGED_ON_FIXED= 22;
	 public static final int VW_LOGGED_ON_MOBILE= 23;
	 public static final int VW_INCALL=24;

	 public static final int OFFLINE = 0;
	 public static final int ONLINE = 1;
	 public static final int AWAY = 2;
	 public static final int DND = 3;
	 public static final int MEETING = 4;
	 public static final int LUNCH = 5;
	 public static final int HOLIDAY = 6;
	 public static final int HELPER_AWAY = 7;
	 public static final int CUSTOM = 8;

	@SerializedName("uid")
	@PrimaryKey
	private int mUId;
	@SerializedName("presence")
	private int mPresence;
	@SerializedName("presenceMessage")
	private String mPresenceMessage;

	public Presence() {
	}

	// Expects the id, presence and message packed in an array as the first argument
	public Presence(Object... args) {
		// Because args is varargs, a lone Object[] passed directly becomes args itself, so callers
		// must wrap it, e.g. new Presence((Object) new Object[]{5, 1, "hi"}) gives uid 5, presence
		// ONLINE, message "hi"; a short array throws ArrayIndexOutOfBoundsException, wrong types
		// throw ClassCastException and a null id or code throws NullPointerException on unboxing.
		this.mUId = (Integer) ((Object[]) args[0])[0];
		this.mPresence = (Integer) ((Object[]) args[0])[1];
		this.mPresenceMessage = (String) ((Object[]) args[0])[2];
	}

	public Presence(int uId, int presence, String presenceMessage) {
		this.mUId = uId;
		this.mPresence = presence;
		this.mPresenceMessage = presenceMessage;
	}

	public int getUId() {
		return mUId;
	}

	public int getPresence() {
		return mPresence;
	}

	public String getPresenceMessage() {
		return mPresenceMessage;
	}

	public void setUId(int uId) {
		this.mUId = uId;
	}

	public void setPresence(int presence) {
		this.mPresence = presence;
	}

	public void setPresenceMessage(String presenceMessage) {
		this.mPresenceMessage = presenceMessage;
	}

	@Override
	public boolean equals(Object o) {
		// Two presences for the same uid are equal even if their codes or messages differ,
		// matching hashCode, which returns the uid.
		return o instanceof Presence && mUId == ((Presence) o).getUId();
	}

	@Override
	public int hashCode() {
		return mUId;
	}

	@Override
	public String toString() {
		return "Presence{" +
				"mUId=" + mUId +
				", mPresence=" + mPresence +
				", mPresenceMessage='" + mPresenceMessage + '\'' +
				'}';
	}
}
