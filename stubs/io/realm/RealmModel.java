/*
 * Stand-in for io.realm.RealmModel (Realm Java): the marker interface of model classes, here only
 * used as a generic bound. Part of the in-memory store that replaces Realm's native store.
 */
package io.realm;

public interface RealmModel {
}
