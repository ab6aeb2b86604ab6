/*
 * Stand-in for io.realm.RealmObject (Realm Java): base class of the model classes. An instance is
 * managed once the in-memory store (see Realm) holds it, and no longer valid once deleted from it.
 */
package io.realm;

public abstract class RealmObject implements RealmModel {

    // Store state; transient, so neither Gson nor the store copies it.
    transient boolean managed;
    transient boolean deleted;

    public boolean isManaged() {
        return managed;
    }

    public boolean isValid() {
        return !deleted;
    }

    public final void deleteFromRealm() {
        if (!managed) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        Realm.delete(this);
    }
}
