/*
 * Declares realmGet$ and realmSet$ accessor pairs for a chat room's stored state. Besides plain
 * values, the room links to User objects.
 */
package io.realm;

import io.summa.lib.model.realm.User;

public interface ChatRoomRealmProxyInterface {
    public int realmGet$mId();
    public void realmSet$mId(int value);
    /**
     * The room's users are held as a RealmList of User, a to-many link, while mParticipant below
     * is a single User link.
     */
    public RealmList<User> realmGet$mUsers();
    public void realmSet$mUsers(RealmList<User> value);
    public String realmGet$mGroupName();
    public void realmSet$mGroupName(String value);
    public int realmGet$mType();
    public void realmSet$mType(int value);
    public int realmGet$mLastMessageType();
    public void realmSet$mLastMessageType(int value);
    public String realmGet$mLastMessageData();
    public void realmSet$mLastMessageData(String value);
    public int realmGet$mStatus();
    public void realmSet$mStatus(int value);
    public User realmGet$mParticipant();
    public void realmSet$mParticipant(User value);
    public String realmGet$mUnsentMessage();
    public void realmSet$mUnsentMessage(String value);
    public String realmGet$mSender();
    public void realmSet$mSender(String value);
    /**
     * The sent time is a boxed Long, unlike the primitive ints elsewhere, so it can hold null when
     * no time is set.
     */
    public Long realmGet$mSentTime();
    public void realmSet$mSentTime(Long value);
}
