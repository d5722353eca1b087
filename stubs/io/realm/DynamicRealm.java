// Stand-in for Realm: the realm handed to a RealmMigration; only its schema is reachable.
package io.realm;

public class DynamicRealm {

    private final RealmSchema mSchema = new RealmSchema();

    public RealmSchema getSchema() {
        return mSchema;
    }
}
