/*
 * Stores one chat room in Realm, keeping its name, type, status, a summary of the last message, a
 * list of users and a single participant. Identity is mId alone, used by equals and hashCode. The
 * copy constructor builds a new room from an existing one field by field. participantIds and
 * unseen are marked @Ignore, so they live only on the Java object and are not saved.
 */
package io.summa.lib.model.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

public class ChatRoom extends RealmObject {

    /**
     * Six of these strings are the same JSON keys ChatMessage binds: sent_time, msg_type,
     * msg_data, sender, room_id and status.
     */
    public static final String ROOM_SENT_TIME = "sent_time";
    public static final String ROOM_MESSAGE_TYPE = "msg_type";
    public static final String ROOM_MESSAGE_DATA = "msg_data";
    public static final String ROOM_MESSAGE_SENDER = "sender";
    public static final String ROOM_PARTICIPANTS = "participants";
    public static final String ROOM_NAME = "room_name";
    public static final String ROOM_ID = "room_id";
    public static final String ROOM_TYPE = "room_type";
    public static final String ROOM_STATUS = "status";
    public static final String ROOM_CREATED = "created";

    /**
     * Room types, stored in mType.
     */
    public static final int TYPE_PERSONAL = 1;
    public static final int TYPE_GROUP = 2;
    public static final int TYPE_DIVIDER = 3;

    /**
     * Values for mStatus.
     */
    public static final int STATUS_ONLINE = 1;
    public static final int STATUS_LEAVE = 2;

    @PrimaryKey
    private int mId;

    private String mGroupName;

    private String mSender;

    /**
     * Not stored by Realm, so a room read back from the database has this as null until
     * setParticipantIds is called.
     */
    @Ignore
    private Integer[] participantIds;

    private int mType;

    private int mStatus;

    private int mLastMessageType;

    private String mLastMessageData;

    private RealmList<User> mUsers;

    /**
     * A boxed Long, so it can be null; callers that unbox getSentTime need to check for that.
     */
    private Long mSentTime;

    private User mParticipant;

    /**
     * Not persisted; a reloaded room starts with 0 here.
     */
    @Ignore
    private int unseen;

    /**
     * The full constructor leaves this null; only the copy constructor or setUnsentMessage fill
     * it.
     */
    private String mUnsentMessage;

	public ChatRoom() {//todo change if change ChatRoom
    }

    /**
     * Sets every stored field except mUnsentMessage; unseen stays 0.
     */
    public ChatRoom(int id, String groupName, Integer[] participantIds, int type, int status,
                    int lastMessageType, String lastMessageData, String sender, Long sentTime, User participant, RealmList<User> users) {//todo change if change ChatRoom
        mId = id;
        mGroupName = groupName;
        this.participantIds = participantIds;
        mType = type;
        mStatus = status;
        mLastMessageType = lastMessageType;
        mLastMessageData = lastMessageData;
        mSender = sender;
        mUsers = users;
        mSentTime = sentTime;
        mParticipant = participant;
    }

    /**
     * A shallow copy: participantIds, mUsers and mParticipant are the same objects as in room, so
     * a change through one room shows through the other. unseen is not copied and starts at 0. A
     * null room throws NullPointerException.
     */
    public ChatRoom(ChatRoom room) {//todo change if change ChatRoom
        mId = room.getId();
        mGroupName = room.getGroupName();
        participantIds = room.participantIds;
        mType = room.getType();
        mStatus = room.getStatus();
        mLastMessageType = room.getLastMessageType();
        mLastMessageData = room.getLastMessageData();
        mSender = room.getSender();
        mUsers = room.getUsers();
        mSentTime = room.getSentTime();
        mParticipant = room.mParticipant;
        mUnsentMessage = room.mUnsentMessage;
    }

    /**
     * Compares mId only, so two rooms with id 9 are equal even if their names or users differ.
     */
    @Override public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof ChatRoom) {
            ChatRoom that = (ChatRoom) o;
            result = (this.mId == that.getId());
        }
        return result;
    }

    @Override public int hashCode() {
        return mId;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public void setGroupName(String groupName) {
        mGroupName = groupName;
    }

    /**
     * Returns the stored array itself, not a copy, so writes to it change this room.
     */
    public Integer[] getParticipantIds() {
        return participantIds;
    }

    public void setParticipantIds(Integer[] participantIds) {
        this.participantIds = participantIds;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getLastMessageType() {
        return mLastMessageType;
    }

    public void setLastMessageType(int lastMessageType) {
        mLastMessageType = lastMessageType;
    }

    public String getLastMessageData() {
        return mLastMessageData;
    }

    public void setLastMessageData(String lastMessageData) {
        mLastMessageData = lastMessageData;
    }

    public RealmList<User> getUsers() {
        return mUsers;
    }

    public void setUsers(RealmList<User> users) {
        mUsers = users;
    }

    public Long getSentTime() {
        return mSentTime;
    }

    public void setSentTime(Long sentTime) {
        this.mSentTime = sentTime;
    }

    public String getSender() {
        return mSender;
    }

    public void setSender(String sender) {
        mSender = sender;
    }

    public User getParticipant() {
        return mParticipant;
    }

    public void setParticipant(User participant) {
        mParticipant = participant;
    }

    public int getUnseen() {
        return unseen;
    }

    public void setUnseen(int unseen) {
        this.unseen = unseen;
    }

    public String getUnsentMessage() {
        return mUnsentMessage;
    }

    public void setUnsentMessage(String unsentMessage) {
        this.mUnsentMessage = unsentMessage;
    }

}
