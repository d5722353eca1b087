/*
 * Common base for managers. It keeps subscribers of type T in a list and leaves notifyObservers,
 * which takes a notification of type E plus extra data, to subclasses. registerApiController
 * stores the Api instance for subclasses to use.
 */
package io.summa.lib.detail;

import io.summa.lib.Api;
import io.summa.lib.helper.SubscriberInterface;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseManager<T, E> implements SubscriberInterface<T> {
    protected Api mApiController;
    protected List<T> mSubscriberList = new ArrayList<T>();

    @Override
    public void subscribe(T subscriber) {
        mSubscriberList.add(subscriber);
    }

    @Override
    public void unsubscribe(T subscriber) {
        // Duplicate subscriptions are kept, and this removes only the first equal entry.
        mSubscriberList.remove(subscriber);
    }

    public abstract void notifyObservers(E notification, Object... data);

    public void registerApiController(Api controller) {
        mApiController = controller;
    }
}
