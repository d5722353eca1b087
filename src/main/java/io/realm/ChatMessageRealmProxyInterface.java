/*
 * Declares paired realmGet$ and realmSet$ accessors for one chat message's stored fields, so each
 * field is read and written through this interface.
 */
package io.realm;

public interface ChatMessageRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public int realmGet$room_id();
    public void realmSet$room_id(int value);
    public int realmGet$sender();
    public void realmSet$sender(int value);
    public String realmGet$msg_data();
    public void realmSet$msg_data(String value);
    public int realmGet$msg_type();
    public void realmSet$msg_type(int value);
    /**
     * The timestamp is the only long field here; every other numeric field in this interface is a
     * 32-bit int.
     */
    public long realmGet$timestamp();
    public void realmSet$timestamp(long value);
    public int realmGet$status();
    public void realmSet$status(int value);
    public int realmGet$msg_id();
    public void realmSet$msg_id(int value);
}
