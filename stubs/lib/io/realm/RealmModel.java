// Stand-in for Realm (io.realm): marker of model classes; see README.
package io.realm;

public interface RealmModel {
}
