// Stand-in for Realm: marker interface of the stored model classes.
package io.realm;

public interface RealmModel {
}
