/*
 * Describes a group that Gson reads from JSON (an ID, an int array of members, a type and a label)
 * plus a UserData list filled separately through setGroupUsers or the list the getter returns. Two
 * groups are equal when their IDs match, whatever their other fields hold, so sets and map keys
 * collapse groups by ID.
 */
package io.summa.lib.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Group {
    @SerializedName("group_ID") @Expose
    private int groupID;
    @SerializedName("group_members") @Expose
    private int[] groupMembers;
    @SerializedName("group_type") @Expose
    private int groupType;
    @SerializedName("group_label") @Expose
    private String groupLabel;
    private List<UserData> groupUsers = new ArrayList<UserData>();

    public Group() {}

    public int getGroupID() {
        return groupID;
    }

    public int[] getGroupMembers() {
        return groupMembers;
    }

    public int getGroupType() {
        return groupType;
    }

    public String getGroupLabel() {
        return groupLabel;
    }

    public List<UserData> getGroupUsers() {
        return groupUsers;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    public void setGroupMembers(int[] groupMembers) {
        this.groupMembers = groupMembers;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public void setGroupLabel(String groupLabel) {
        this.groupLabel = groupLabel;
    }

    public void setGroupUsers(List<UserData> groupUsers) {
        this.groupUsers = groupUsers;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Group && groupID == ((Group)obj).getGroupID();
    }

    @Override
    public int hashCode() {
        // Returning the ID keeps hashCode consistent with equals: groups with ID 7 always share
        // hash 7.
        return groupID;
    }

    @Override
    public String toString() {
        String result = "Group{" +
                "mGroupID=" + groupID +
                ", mGroupMembers=" + Arrays.toString(groupMembers) +
                ", mGroupType=" + groupType +
                ", mGroupLabel='" + groupLabel + '\'' +
                ", mGroupUsers={";
        // Each user's toString is appended with no separator, so two users whose strings are A and
        // B end the result as mGroupUsers={AB}}.
        for (UserData user : groupUsers) {
            result += user.toString();
        }
        result += "}}";
        return result;
    }
}
