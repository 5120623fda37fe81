// Stand-in for Realm (io.realm): change callback of live results; see README.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
