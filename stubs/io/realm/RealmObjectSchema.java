// Stand-in for Realm: one class schema of a migration (a plain record, not used by the store).
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmObjectSchema {

    private final Map<String, Class<?>> mFields = new LinkedHashMap<>();

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        mFields.put(fieldName, fieldType);
        return this;
    }
}
