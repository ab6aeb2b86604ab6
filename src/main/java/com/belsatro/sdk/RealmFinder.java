package com.belsatro.sdk;

import io.realm.Realm;
import io.realm.RealmModel;

/**
 * Finds the first stored object of a class whose field equals a value. The result is managed, so
 * it is valid only inside the helper body that passed the realm.
 */
public class RealmFinder {

    public static <E extends RealmModel> E find(Realm realm, Class<E> clazz, String field, String value) {
        return findFirst(realm, clazz, field, value);
    }

    public static <E extends RealmModel> E findByKey(Realm realm, Class<E> clazz, String field, String value) {
        return findFirst(realm, clazz, field, value);
    }

    public static <E extends RealmModel> E findFirst(Realm realm, Class<E> clazz, String field, String value) {
        return realm.where(clazz).equalTo(field, value).findFirst();
    }
}
