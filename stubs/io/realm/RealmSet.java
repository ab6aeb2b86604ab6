/*
 * Stand-in for io.realm.RealmSet (Realm Java): the set type of model fields, kept in insertion order.
 */
package io.realm;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class RealmSet<E> extends AbstractSet<E> {

    private final Set<E> items = new LinkedHashSet<>();

    public RealmSet() {
    }

    @Override
    public boolean add(E e) {
        return items.add(e);
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
