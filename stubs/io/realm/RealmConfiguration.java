// Stand-in for Realm: names a store; like a realm file it is the files dir of Realm.init's context plus the name.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    private final String mPath;

    private RealmConfiguration(String path) {
        mPath = path;
    }

    String getPath() {
        return mPath;
    }

    /**
     * The in-memory store has no schema, so the version and migration are accepted and not used.
     */
    public static class Builder {

        private final File mDirectory;
        private String mName = "default.realm";

        public Builder() {
            mDirectory = Realm.getFilesDir();
        }

        public Builder name(String name) {
            mName = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(mDirectory, mName).getPath());
        }
    }
}
