// Stand-in for Realm (io.realm): a query by field name over one model class of a store; see README.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Conditions are ANDed; or() starts another alternative of the current group (AND binds tighter).
 * A dotted path ("tags.stringValue") follows links; through a list, any element may match.
 */
public class RealmQuery<E> {

    private final Realm mRealm;
    private final Class<E> mClass;
    private final Deque<Group> mGroups = new ArrayDeque<>();

    RealmQuery(Realm realm, Class<E> cls) {
        mRealm = realm;
        mClass = cls;
        mGroups.push(new Group());
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return equalTo(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, String value, Case casing) {
        return add(field, String.class, v -> casing == Case.SENSITIVE ? Objects.equals(v, value)
                : v != null && value != null && ((String) v).equalsIgnoreCase(value));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        // Any numeric field passes here and compares by value; Realm allows Integer and Long
        // conditions only on integer fields and throws IllegalArgumentException otherwise.
        return add(field, Number.class, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return add(field, Number.class, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return add(field, Boolean.class, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> contains(String field, String value) {
        return contains(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        return add(field, String.class, v -> v != null && fold(v, casing).contains(fold(value, casing)));
    }

    public RealmQuery<E> beginsWith(String field, String value) {
        return beginsWith(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> beginsWith(String field, String value, Case casing) {
        return add(field, String.class, v -> v != null && fold(v, casing).startsWith(fold(value, casing)));
    }

    public RealmQuery<E> between(String field, int from, int to) {
        // As with equalTo on numbers, float and double fields pass here, though Realm rejects
        // them.
        return add(field, Number.class, v -> v != null && compare(v, from) >= 0 && compare(v, to) <= 0);
    }

    public RealmQuery<E> isNotNull(String field) {
        return add(field, null, Objects::nonNull);
    }

    public RealmQuery<E> beginGroup() {
        Group group = new Group();
        current().add(group);
        mGroups.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (mGroups.size() == 1) throw new UnsupportedOperationException("endGroup() without beginGroup()");
        mGroups.pop();
        return this;
    }

    public RealmQuery<E> or() {
        mGroups.peek().alternatives.add(new ArrayList<>());
        return this;
    }

    public long count() {
        return select(null).size();
    }

    public E findFirst() {
        List<E> all = select(null);
        return all.isEmpty() ? null : all.get(0);
    }

    public RealmResults<E> findAll() {
        return results(null, false);
    }

    public RealmResults<E> findAllAsync() {
        return results(null, true);
    }

    public RealmResults<E> findAllSorted(String field) {
        return results(order(field), false);
    }

    public RealmResults<E> findAllSortedAsync(String field) {
        return results(order(field), true);
    }

    // ---- internals

    private List<E> select(Comparator<Object> order) {
        // Only a closed Realm is checked; Realm also throws IllegalStateException when a query
        // runs on a thread other than its Realm's.
        mRealm.checkOpen();
        return mRealm.store().select(mClass, mGroups.getLast().copy(), order);
    }

    private RealmResults<E> results(Comparator<Object> order, boolean async) {
        mRealm.checkOpen();
        return new RealmResults<>(mRealm.store(), mClass, mGroups.getLast().copy(), order, async);
    }

    private List<Predicate<Object>> current() {
        List<List<Predicate<Object>>> alternatives = mGroups.peek().alternatives;
        return alternatives.get(alternatives.size() - 1);
    }

    private RealmQuery<E> add(String path, Class<?> kind, Predicate<Object> test) {
        Field[] chain = resolve(path, kind);
        current().add(o -> any(o, chain, 0, test));
        return this;
    }

    private Field[] resolve(String path, Class<?> kind) {
        String[] names = path.split("\\.");
        Field[] chain = new Field[names.length];
        Class<?> cls = mClass;
        for (int i = 0; i < names.length; i++) {
            chain[i] = RealmStore.meta(cls).field(names[i]);
            cls = RealmStore.Meta.elementType(chain[i]);
        }
        Class<?> type = boxed(chain[chain.length - 1].getType());
        if (kind != null && !kind.isAssignableFrom(type)) {
            throw new IllegalArgumentException("Field '" + path + "' is not of type " + kind.getSimpleName());
        }
        return chain;
    }

    private static boolean any(Object o, Field[] chain, int i, Predicate<Object> test) {
        Object v = RealmStore.meta(o.getClass()).get(chain[i], o);
        if (i == chain.length - 1) return test.test(v);
        if (v instanceof List) {
            for (Object e : (List<?>) v) {
                if (e != null && any(e, chain, i + 1, test)) return true;
            }
            return false;
        }
        return v != null && any(v, chain, i + 1, test);
    }

    /** Ascending, nulls first. */
    private Comparator<Object> order(String path) {
        Field[] chain = resolve(path, null);
        return (a, b) -> compare(first(a, chain), first(b, chain));
    }

    private static Object first(Object o, Field[] chain) {
        for (Field f : chain) {
            if (o == null) return null;
            o = RealmStore.meta(o.getClass()).get(f, o);
        }
        return o;
    }

    private static String fold(Object s, Case casing) {
        return casing == Case.SENSITIVE ? (String) s : ((String) s).toLowerCase(Locale.ROOT);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) return a == b;
        return compare(a, b) == 0;
    }

    /** Nulls first, numbers by value, then natural order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
        if (a instanceof Number && b instanceof Number) {
            if (integral(a) && integral(b)) return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        return 0;
    }

    private static boolean integral(Object n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    private static Class<?> boxed(Class<?> t) {
        if (!t.isPrimitive()) return t;
        if (t == boolean.class) return Boolean.class;
        if (t == char.class) return Character.class;
        return t == long.class ? Long.class : t == int.class ? Integer.class : t == short.class ? Short.class
                : t == byte.class ? Byte.class : t == double.class ? Double.class : Float.class;
    }

    /** Alternatives ORed; the conditions of one alternative ANDed. */
    private static final class Group implements Predicate<Object> {
        final List<List<Predicate<Object>>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<>());
        }

        @Override
        public boolean test(Object o) {
            for (List<Predicate<Object>> all : alternatives) {
                boolean ok = true;
                for (Predicate<Object> p : all) {
                    if (!p.test(o)) {
                        ok = false;
                        break;
                    }
                }
                if (ok) return true;
            }
            return false;
        }

        /** A frozen copy, so later conditions on the query do not change earlier results. */
        Group copy() {
            Group g = new Group();
            g.alternatives.clear();
            for (List<Predicate<Object>> all : alternatives) {
                List<Predicate<Object>> c = new ArrayList<>();
                for (Predicate<Object> p : all) c.add(p instanceof Group ? ((Group) p).copy() : p);
                g.alternatives.add(c);
            }
            return g;
        }
    }
}
