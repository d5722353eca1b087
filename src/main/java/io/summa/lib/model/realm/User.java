/*
 * Models a user persisted in Realm under its uid, with the exposed fields first name, email, SIP
 * phone, image URL and hostname read from JSON through Gson. The login flag and the linked
 * Presence carry no @Expose, so a Gson instance that requires the annotation leaves them out.
 * Equality and hashing use only the id. makeUnknownUser builds a placeholder user with an offline
 * presence for an id that has no other data.
 */
package io.summa.lib.model.realm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class User extends RealmObject {

	public static final String UNKNOWN_USER = "Unknown User";

	@Expose
	@SerializedName("uid")
	@PrimaryKey
	private int id;
	@Expose
	@SerializedName("first_name")
	@Required
	private String firstName;
	@Expose
	@SerializedName("email")
	private String email;
	@Expose
	@SerializedName("sip_phone")
	private String sipPhone;
	@Expose
	@SerializedName("image")
	private String imageUrl;
	@Expose
	@SerializedName("hostname")
	private String mHostname;

	/**
	 * Neither field below is annotated for Gson, so their values come from setters.
	 */
	private boolean isLoggedIn;
	private Presence mPresence;

	public User() {
	}

	public User(int id, String firstName) {
		this.id = id;
		this.firstName = firstName;
	}

	/**
	 * Delegates id and name to the two-argument constructor; hostname, login flag and presence
	 * stay at their defaults.
	 */
	public User(int id, String firstName, String email, String sipPhone, String imageUrl) {
		this(id, firstName);
		this.email = email;
		this.sipPhone = sipPhone;
		this.imageUrl = imageUrl;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String mEmail) {
		this.email = mEmail;
	}

	public String getSipPhone() {
		return sipPhone;
	}

	public void setSipPhone(String sipPhone) {
		this.sipPhone = sipPhone;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public boolean getIsLoggedIn() {
		return isLoggedIn;
	}

	public void setIsLoggedIn(boolean loggedIn) {
		isLoggedIn = loggedIn;
	}

	public Presence getPresence() {
		return mPresence;
	}

	public void setPresence(Presence presence) {
		this.mPresence = presence;
	}

	public String getHostname() {
		return mHostname;
	}

	public void setHostname(String hostname) {
		this.mHostname = hostname;
	}

	@Override
	public boolean equals(Object o) {
		// Compares by id alone, so two users with the same uid but different names are equal.
		if (o instanceof User) {
			return this.id == ((User) o).getId();
		}
		return false;
	}

	@Override
	public int hashCode() {
		return id;
	}

	/**
	 * For example makeUnknownUser(42) returns user 42 named "Unknown User" with a Presence of uid
	 * 42, code OFFLINE (0) and an empty message; both objects are new and unmanaged by Realm.
	 */
	public static User makeUnknownUser(int userId) {
		User unknownUser = new User(userId, UNKNOWN_USER);
		unknownUser.setPresence(new Presence(userId, Presence.OFFLINE, ""));

		return unknownUser;
	}
}
