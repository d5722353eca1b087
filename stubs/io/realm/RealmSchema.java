// Stand-in for Realm: the class schemas a migration edits (a plain record, not used by the store).
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class RealmSchema {

    private final Map<String, RealmObjectSchema> mClasses = new HashMap<>();

    /**
     * Returns the schema of the named class, or null when there is none.
     */
    public RealmObjectSchema get(String className) {
        return mClasses.get(className);
    }

    public RealmObjectSchema create(String className) {
        RealmObjectSchema schema = new RealmObjectSchema();
        mClasses.put(className, schema);
        return schema;
    }
}
