/*
 * Stand-in for io.realm.RealmQuery (Realm Java): conditions on the fields of one model class, run over
 * the rows of the in-memory store (see Realm). Conditions are joined by AND unless or() stands between
 * them; AND binds tighter than OR, and beginGroup()/endGroup() nest a group as one condition.
 * Field names may be paths through to-one links ("voteCountData.totalVoteCount").
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class RealmQuery<E> {

    private interface Condition {
        boolean matches(Object row);
    }

    // A group is a list of alternatives joined by OR; each alternative is a list of conditions joined by AND.
    private static final class Group implements Condition {
        final List<List<Condition>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<>());
        }

        @Override
        public boolean matches(Object row) {
            for (List<Condition> all : alternatives) {
                boolean match = true;
                for (Condition condition : all) {
                    if (!condition.matches(row)) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    return true;
                }
            }
            return false;
        }

        void add(Condition condition) {
            alternatives.get(alternatives.size() - 1).add(condition);
        }
    }

    private final Class<E> clazz;
    private final Deque<Group> groups = new ArrayDeque<>();
    private Comparator<E> order;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
        groups.push(new Group());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, (Object) value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return equalTo(fieldName, (Object) value);
    }

    private RealmQuery<E> equalTo(String fieldName, Object value) {
        List<Field> path = path(fieldName);
        groups.peek().add(row -> Objects.equals(value(path, row), value));
        return this;
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        List<Field> path = path(fieldName);
        groups.peek().add(row -> {
            Date fieldValue = (Date) value(path, row);
            return fieldValue != null && value != null && fieldValue.compareTo(value) >= 0;
        });
        return this;
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        List<Field> path = path(fieldName);
        groups.peek().add(row -> {
            // Any field type matches here through its toString(), unlike Realm, whose contains
            // works only on string fields and throws IllegalArgumentException for a field of
            // another type.
            Object fieldValue = value(path, row);
            if (fieldValue == null || value == null) {
                return false;
            }
            if (casing == Case.INSENSITIVE) {
                return fieldValue.toString().toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
            }
            return fieldValue.toString().contains(value);
        });
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new IllegalStateException("endGroup() without beginGroup().");
        }
        Group group = groups.pop();
        groups.peek().add(group);
        return this;
    }

    // Later sort() calls order the rows that the earlier ones leave equal. Nulls sort lowest.
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        List<Field> path = path(fieldName);
        Comparator<E> byField = (a, b) -> compare(value(path, a), value(path, b));
        if (sortOrder == Sort.DESCENDING) {
            byField = byField.reversed();
        }
        order = order == null ? byField : order.thenComparing(byField);
        return this;
    }

    public E findFirst() {
        List<E> matches = findAll();
        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * Each call builds a new list from the rows in the store at that moment, so rows added or
     * deleted later never show up in it, unlike Realm, whose RealmResults are live and follow
     * later changes to the store.
     */
    public RealmResults<E> findAll() {
        List<E> matches = new ArrayList<>();
        for (E row : Realm.rows(clazz)) {
            if (groups.getLast().matches(row)) {
                matches.add(row);
            }
        }
        if (order != null) {
            matches.sort(order);
        }
        return new RealmResults<>(matches);
    }

    public long count() {
        return findAll().size();
    }

    private List<Field> path(String fieldName) {
        List<Field> path = new ArrayList<>();
        Class<?> owner = clazz;
        for (String name : fieldName.split("\\.")) {
            Field field = Realm.field(owner, name);
            path.add(field);
            owner = field.getType();
        }
        return path;
    }

    // A null link on the way gives null.
    private static Object value(List<Field> path, Object row) {
        Object value = row;
        for (Field field : path) {
            if (value == null) {
                return null;
            }
            value = Realm.get(field, value);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
