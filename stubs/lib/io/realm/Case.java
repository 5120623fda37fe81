// Stand-in for Realm (io.realm): string matching mode of queries; see README.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
