package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * A stamp issued to this device; dropped on logout.
 */
public class RealmIssuance extends RealmObject {
}
