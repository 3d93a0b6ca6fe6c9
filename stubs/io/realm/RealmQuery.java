// Stand-in for the Realm database: a query over the stored rows of one model class, by the
// Java field names. Conditions joined by and() must all hold; or() starts another group of
// conditions, and a row matches when any group holds. Numbers compare by value whatever
// their boxed type.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;
    private final List<List<Condition>> groups = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
        groups.add(new ArrayList<Condition>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addCondition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return addCondition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return addCondition(fieldName, value);
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<Condition>());
        return this;
    }

    public RealmResults<E> findAll() {
        synchronized (Realm.LOCK) {
            // The list is a snapshot; real RealmResults are live and follow later writes.
            return new RealmResults<>(matches());
        }
    }

    public E findFirst() {
        synchronized (Realm.LOCK) {
            List<E> found = matches();
            return found.isEmpty() ? null : found.get(0);
        }
    }

    public long count() {
        synchronized (Realm.LOCK) {
            return matches().size();
        }
    }

    public Number max(String fieldName) {
        synchronized (Realm.LOCK) {
            Field field = fieldNamed(fieldName);
            Long longMax = null;
            Double doubleMax = null;
            for (E row : matches()) {
                Object value = Realm.readField(field, row);
                if (value instanceof Float || value instanceof Double) {
                    double d = ((Number) value).doubleValue();
                    if (doubleMax == null || d > doubleMax) doubleMax = d;
                } else if (value instanceof Number) {
                    long l = ((Number) value).longValue();
                    if (longMax == null || l > longMax) longMax = l;
                }
            }
            if (doubleMax != null) {
                return doubleMax;
            }
            // A field with no numeric values, even a String field, gives null here, where real
            // Realm throws for a non-numeric field.
            return longMax;
        }
    }

    static boolean valuesEqual(Object stored, Object wanted) {
        if (stored == null || wanted == null) {
            return stored == wanted;
        }
        if (stored instanceof Number && wanted instanceof Number) {
            Number a = (Number) stored;
            Number b = (Number) wanted;
            if (a instanceof Float || a instanceof Double || b instanceof Float || b instanceof Double) {
                return a.doubleValue() == b.doubleValue();
            }
            return a.longValue() == b.longValue();
        }
        return stored.equals(wanted);
    }

    /**
     * The value's type is not checked against the field's, so a String against a number field just
     * never matches, where real Realm throws.
     */
    private RealmQuery<E> addCondition(String fieldName, Object value) {
        groups.get(groups.size() - 1).add(new Condition(fieldNamed(fieldName), value));
        return this;
    }

    private Field fieldNamed(String fieldName) {
        Field field = Realm.findField(clazz, fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in " + clazz.getName());
        }
        return field;
    }

    private List<E> matches() {
        List<E> found = new ArrayList<>();
        for (Object row : Realm.rowsOf(clazz)) {
            if (clazz.isInstance(row) && matches(row)) {
                found.add(clazz.cast(row));
            }
        }
        return found;
    }

    private boolean matches(Object row) {
        for (List<Condition> group : groups) {
            boolean all = true;
            for (Condition condition : group) {
                if (!valuesEqual(Realm.readField(condition.field, row), condition.value)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static class Condition {
        final Field field;
        final Object value;

        Condition(Field field, Object value) {
            this.field = field;
            this.value = value;
        }
    }
}
