// Stand-in for Realm (io.realm): names the in-memory store a Realm opens; see README.
package io.realm;

/**
 * Does not override equals, so two configurations with the same name are unequal here, unlike
 * Realm, which compares their settings.
 */
public class RealmConfiguration {

    private final String mName;

    private RealmConfiguration(String name) {
        mName = name;
    }

    public String getRealmFileName() {
        return mName;
    }

    public static class Builder {
        private String mName = "default.realm";

        public Builder name(String name) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            mName = name;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(mName);
        }
    }
}
