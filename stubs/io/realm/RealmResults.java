/*
 * Stand-in for io.realm.RealmResults (Realm Java): the result of RealmQuery.findAll(). Here a snapshot
 * of the matching managed objects, taken when the query ran.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    public E last() {
        if (items.isEmpty()) {
            throw new IndexOutOfBoundsException("No results was found.");
        }
        return items.get(items.size() - 1);
    }

    public boolean deleteAllFromRealm() {
        if (items.isEmpty()) {
            return false;
        }
        for (E item : items) {
            // Rows deleted since the query ran are skipped, as a live result would no longer hold them.
            if (((RealmObject) item).isValid()) {
                Realm.delete((RealmObject) item);
            }
        }
        return true;
    }
}
