/*
 * Represents a roster group persisted in Realm under its group_ID, with type and label strings
 * read from JSON. The group_members id array is parsed by Gson but not stored by Realm, while
 * userList holds the persisted User links. Equality and hashing use only the id.
 */
package io.summa.lib.model.realm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class RosterGroup extends RealmObject {

	public static final int RECENTS = 2;
	public static final int TAGGED = 1;
	public static final int ONLINE = 445;

	@Expose
	@SerializedName("group_ID")
	@PrimaryKey
	private int id;
	@Expose
	@SerializedName("group_type")
	@Required
	private String type;
	@Expose
	@SerializedName("group_label")
	@Required
	private String name;

	/**
	 * Realm skips this field, so the member ids exist only on the parsed object and are gone once
	 * the group is read back from Realm.
	 */
	@Ignore
	@Expose
	@SerializedName("group_members")
	private int[] groupMembers;

	private RealmList<User> userList;

	public RosterGroup() {
		// Starts with an empty unmanaged list so getUserList never returns null on a new group.
		userList = new RealmList<>();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public RealmList<User> getUserList() {
		return userList;
	}

	public void setUserList(RealmList<User> userList) {
		this.userList = userList;
	}

	public int[] getGroupMembers() {
		return groupMembers;
	}

	public void setGroupMembers(int[] groupMembers) {
		this.groupMembers = groupMembers;
	}

	@Override
	public boolean equals(Object o) {
		// Groups with the same id are equal regardless of name, type or members.
		return o instanceof RosterGroup && id == ((RosterGroup) o).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
