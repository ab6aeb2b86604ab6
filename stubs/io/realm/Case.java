/*
 * Stand-in for io.realm.Case (Realm Java): case handling of string comparisons in RealmQuery.
 */
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
