// Stand-in for Realm: a list of model objects; a fully mutable ArrayList, managed when it belongs to a stored row.
package io.realm;

import java.util.ArrayList;

public class RealmList<E extends RealmModel> extends ArrayList<E> {

    /**
     * Set by the store on the list of a canonical row.
     */
    transient boolean mManaged;

    public RealmList() {
    }

    public E first() {
        return get(0);
    }

    public boolean isManaged() {
        return mManaged;
    }
}
