/*
 * Stores a roster version number as a Realm row keyed by id; the @PrimaryKey makes Realm keep at
 * most one row for each id value.
 */
package io.summa.lib.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RealmRosterVersion extends RealmObject {
    @PrimaryKey
    private int id;
    private int rosterVersion;

    public RealmRosterVersion() {}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRosterVersion() {
        return rosterVersion;
    }

    public void setRosterVersion(int rosterVersion) {
        this.rosterVersion = rosterVersion;
    }
}
