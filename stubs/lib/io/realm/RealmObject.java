// Stand-in for Realm (io.realm): base class of model classes; see README.
package io.realm;

public abstract class RealmObject implements RealmModel {

    /** Removes this object from the store that holds it; needs that store's write transaction. */
    public final void deleteFromRealm() {
        RealmStore.deleteManaged(this);
    }
}
