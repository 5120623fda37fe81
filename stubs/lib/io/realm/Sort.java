// Stand-in for Realm (io.realm): sort order of queries; see README.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
