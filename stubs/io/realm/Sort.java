/*
 * Stand-in for io.realm.Sort (Realm Java): the direction of RealmQuery.sort.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
