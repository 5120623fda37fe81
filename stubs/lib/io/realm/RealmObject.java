// Stand-in for Realm (io.realm): base class of model classes; see README.
package io.realm;

public abstract class RealmObject implements RealmModel {

    // Set when the object is deleted from its store; not a persisted field.
    transient boolean deletedFromRealm;

    /** Removes this object from the store that holds it; needs that store's write transaction. */
    public final void deleteFromRealm() {
        RealmStore.deleteManaged(this);
    }

    public final boolean isValid() {
        return !deletedFromRealm;
    }

    public final boolean isManaged() {
        return RealmStore.isManaged(this);
    }
}
