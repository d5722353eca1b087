/*
 * Carries a roster payload that Gson reads from JSON: a full group list and user list, a version
 * int, and separate added, updated and deleted sets for groups and users. Any key absent from the
 * JSON leaves its field null, or 0 for version, so a reader must check each list before using it.
 */
package io.summa.lib.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.summa.lib.model.realm.RosterGroup;
import io.summa.lib.model.realm.User;

import java.util.ArrayList;
import java.util.List;

public class RosterParams {
    @SerializedName("roster") @Expose
    private ArrayList<RosterGroup> roster;
    @SerializedName("user_data") @Expose
    private ArrayList<User> userData;
    @SerializedName("version") @Expose
    private int version;
    @SerializedName("added_groups") @Expose
    private ArrayList<RosterGroup> addedGroups;
    /**
     * Deleted groups arrive as an int array, not as RosterGroup objects like the added and updated
     * groups.
     */
    @SerializedName("deleted_groups") @Expose
    private int[] deletedGroups;
    @SerializedName("updated_groups") @Expose
    private ArrayList<RosterGroup> updatedGroups;
    @SerializedName("users_added") @Expose
    private ArrayList<User> addedUsers;
    /**
     * Users follow the same pattern: deletions are ints, while users_added and users_updated carry
     * full User objects.
     */
    @SerializedName("users_deleted") @Expose
    private int[] deletedUsers;
    @SerializedName("users_updated") @Expose
    private ArrayList<User> updatedUsers;

    public RosterParams() {}

    /**
     * The getter is typed as List while the setter needs an ArrayList, so a list from getRoster
     * cannot be passed back to setRoster without a cast or a copy.
     */
    public List<RosterGroup> getRoster() {
        return roster;
    }

    public void setRoster(ArrayList<RosterGroup> mRoster) {
        this.roster = mRoster;
    }

    public List<User> getUserData() {
        return userData;
    }

    public void setUserData(ArrayList<User> mUserData) {
        this.userData = mUserData;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int mVersion) {
        this.version = mVersion;
    }

    /**
     * Returns the stored list itself, so changes a caller makes show up in this object.
     */
    public ArrayList<User> getUpdatedUsers() {
        return updatedUsers;
    }

    public void setUpdatedUsers(ArrayList<User> mUpdatedUsers) {
        this.updatedUsers = mUpdatedUsers;
    }

    public ArrayList<RosterGroup> getAddedGroups() {
        return addedGroups;
    }

    public void setAddedGroups(ArrayList<RosterGroup> mAddedGroups) {
        this.addedGroups = mAddedGroups;
    }

    public int[] getDeletedGroups() {
        return deletedGroups;
    }

    public void setDeletedGroups(int[] mDeletedGroups) {
        this.deletedGroups = mDeletedGroups;
    }

    public ArrayList<RosterGroup> getUpdatedGroups() {
        return updatedGroups;
    }

    public void setUpdatedGroups(ArrayList<RosterGroup> mUpdatedGroups) {
        this.updatedGroups = mUpdatedGroups;
    }

    public ArrayList<User> getAddedUsers() {
        return addedUsers;
    }

    public void setAddedUsers(ArrayList<User> mAddedUsers) {
        this.addedUsers = mAddedUsers;
    }

    public int[] getDeletedUsers() {
        return deletedUsers;
    }

    public void setDeletedUsers(int[] mDeletedUsers) {
        this.deletedUsers = mDeletedUsers;
    }
}
