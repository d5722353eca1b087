// Stand-in for Realm: string matching mode of RealmQuery.contains (only the one the code uses).
package io.realm;

public enum Case {
    INSENSITIVE
}
