/*
 * Sets up Realm storage with one shared file named General and one file per user named from the
 * stored username. Both files are at schema version 4 and are upgraded by the same migration. init
 * must run first, because it calls Realm.init before any configuration is built. It then reads the
 * general info and, when a username is stored, makes that user's file the default that
 * repositories open with Realm.getDefaultInstance. initConfig can also be called later to switch
 * the default to another user.
 */
package io.summa.lib.repository;

import android.content.Context;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class RepositoryHelper {
    public static final int SCHEMA_VERSION = 4;
    public static final String USER_SCHEMA = "realm.";
    public static final String GENERAL_SCHEMA = "General";
    public static SchemaMigration myRealmMigration = null;

    /**
     * Creates the migration on first use and returns that same instance afterwards, so every
     * configuration built here carries one shared object.
     */
    public static SchemaMigration getMyRealmMigration() {
        if (myRealmMigration == null) {
            myRealmMigration = new SchemaMigration();
        }
        return myRealmMigration;
    }

    public static void init(Context context) {
        Realm.init(context);

        final GeneralRepository generalRepository = new GeneralRepository();
        if (!generalRepository.getGeneralInfo().getUsername().isEmpty()) {
            initConfig(generalRepository.getGeneralInfo().getUsername());
        }
    }

    /**
     * The file name is the prefix plus the raw username, so "demo" opens "realm.demo" and each
     * user gets a separate file.
     */
    public static void initConfig(final String username) {
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name(USER_SCHEMA + username)
                .schemaVersion(SCHEMA_VERSION)
                .migration(getMyRealmMigration())
                .build();
        Realm.setDefaultConfiguration(config);
    }

    public static RealmConfiguration generalConfig() {
        return new RealmConfiguration.Builder()
                .name(GENERAL_SCHEMA)
                .schemaVersion(SCHEMA_VERSION)
                .migration(getMyRealmMigration())
                .build();
    }

    private static class SchemaMigration implements RealmMigration {

        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            // Steps run in order and each one bumps oldVersion, so a file at version 0 passes all
            // four steps and ends at 4, while a file at 3 only gets User.mHostname. A new schema
            // change needs a new block here and a higher SCHEMA_VERSION.
            if (oldVersion == 0) {
                RealmSchema schema = realm.getSchema();
                schema.get("ChatRoom")
                        .addField("mSender", String.class);
                oldVersion++;
            }

            if (oldVersion == 1) {
                RealmSchema schema = realm.getSchema();
                schema.get("ChatRoom")
                        .addField("mUnsentMessage", String.class);
                oldVersion++;
            }

            if (oldVersion == 2) {
                RealmSchema schema = realm.getSchema();
                schema.create(GENERAL_SCHEMA)
                        .addField("mId", int.class, FieldAttribute.PRIMARY_KEY)
                        .addField("mUsername", String.class)
                        .addField("mPassword", String.class)
                        .addField("mRememberMe", boolean.class)
                        .addField("mSavedUsername", String.class)
                        .addField("mSavedPassword", String.class)
                        .addField("mUserId", int.class)
                        .addField("mSepa", String.class);
                oldVersion++;
            }

            if (oldVersion == 3) {
                RealmSchema schema = realm.getSchema();
                schema.get("User")
                        .addField("mHostname", String.class);
                oldVersion++;
            }
        }

        /**
         * Configurations compare their migration with equals, so any two SchemaMigration objects
         * count as the same migration.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof SchemaMigration;
        }
    }
}
