// Stand-in for Realm: field attribute used by the schema migration (never run in memory).
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY
}
