/*
 * Contract for registering and removing listeners of type T.
 */
package io.summa.lib.helper;

public interface SubscriberInterface<T> {

    void subscribe(T listener);

    void unsubscribe(T listener);
}
