/*
 * Declares internal presence operations: a presence fetch for user ids, a status and message
 * setter with a callback, and separate subscribe and unsubscribe pairs for PresenceListener and
 * PresenceListenerInternal.
 */
package io.summa.lib.presence;

public interface PresenceManagerInterfaceInternal {
    public void getPresenceInternal(GetPresenceListener callback, Integer... ids);
    public void setPresenceInternal(int status, String message, SetPresenceListener callback);
    public void subscribeInternal(PresenceListener listener);
    public void unsubscribeInternal(PresenceListener listener);
    public void subscribeInternalListener(PresenceListenerInternal listener);
    public void unsubscribeInternalListener(PresenceListenerInternal listener);
}
