package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * A stamp card history entry; dropped on logout.
 */
public class RealmStampHistory extends RealmObject {
}
