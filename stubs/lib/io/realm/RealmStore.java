// Stand-in for Realm (io.realm): the in-memory store of one configuration name; see README.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

/**
 * Holds the stored (managed) objects per model class, in insertion order. One lock serializes
 * write transactions and reads, so a reader sees only committed data of other threads. Each commit
 * adopts unmanaged objects newly linked from stored ones, drops links to deleted ones, then lets
 * the live results refresh.
 */
final class RealmStore {

    private static final Map<String, RealmStore> STORES = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Meta> METAS = new ConcurrentHashMap<>();

    final ReentrantLock lock = new ReentrantLock();
    volatile long version;
    private final Map<Class<?>, List<Object>> mTables = new HashMap<>();
    private final Map<Object, Boolean> mManaged = new IdentityHashMap<>();
    private final Map<Object, Boolean> mDeleted = new IdentityHashMap<>();
    private Map<Class<?>, List<Object>> mBackup;
    private final List<WeakReference<RealmResults<?>>> mLive = new ArrayList<>();
    /** Counts the apps: results of an earlier app call no listener, even with a refresh pending. */
    static volatile int sApp;

    static RealmStore get(String name) {
        // Data lives only in this process's memory, shared by configuration name, whereas Realm
        // itself keeps it in a file on disk.
        return STORES.computeIfAbsent(name, n -> new RealmStore());
    }

    /** For a new app: earlier live results stop refreshing, a transaction this thread left open is cancelled. */
    static void detachApp() {
        sApp++;
        for (RealmStore store : STORES.values()) {
            synchronized (store.mLive) {
                store.mLive.clear();
            }
            while (store.inTransaction()) store.cancel();
        }
    }

    // ---- transactions

    void begin() {
        if (lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        lock.lock();
        mBackup = new HashMap<>();
        for (Map.Entry<Class<?>, List<Object>> e : mTables.entrySet()) {
            mBackup.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
    }

    void commit() {
        checkWrite();
        try {
            // Unmanaged objects set into stored objects join the store only here at commit, and
            // links to deleted objects are cleared only here; Realm itself copies such objects in
            // when they are assigned and clears links as soon as the target is deleted.
            sweep();
            mDeleted.clear();
            mBackup = null;
            version++;
        } finally {
            lock.unlock();
        }
        List<RealmResults<?>> live = new ArrayList<>();
        synchronized (mLive) {
            for (Iterator<WeakReference<RealmResults<?>>> it = mLive.iterator(); it.hasNext(); ) {
                RealmResults<?> r = it.next().get();
                if (r == null) it.remove();
                else live.add(r);
            }
        }
        for (RealmResults<?> r : live) {
            r.onCommit();
        }
    }

    void cancel() {
        checkWrite();
        // This restores only which objects are stored, not field values changed during the
        // transaction, unlike Realm's cancelTransaction, which rolls those back too.
        mTables.clear();
        mTables.putAll(mBackup);
        mManaged.clear();
        for (List<Object> table : mTables.values()) {
            for (Object o : table) mManaged.put(o, Boolean.TRUE);
        }
        mDeleted.clear();
        mBackup = null;
        lock.unlock();
    }

    boolean inTransaction() {
        return lock.isHeldByCurrentThread();
    }

    void checkWrite() {
        if (!lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    void register(RealmResults<?> results) {
        synchronized (mLive) {
            mLive.add(new WeakReference<>(results));
        }
    }

    // ---- reads

    @SuppressWarnings("unchecked")
    <E> List<E> select(Class<E> cls, Predicate<Object> where, Comparator<Object> order) {
        // A read here waits while another thread holds a write transaction, unlike Realm, where
        // readers never block on a writer.
        lock.lock();
        try {
            List<E> out = new ArrayList<>();
            List<Object> table = mTables.get(cls);
            if (table != null) {
                for (Object o : table) {
                    if (where.test(o)) out.add((E) o);
                }
            }
            if (order != null) out.sort((Comparator<? super E>) order);
            return out;
        } finally {
            lock.unlock();
        }
    }

    // ---- writes

    @SuppressWarnings("unchecked")
    <E> E copyIn(E object, boolean update, Map<Object, Object> done) {
        checkWrite();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        return (E) copy(object, this, update, done);
    }

    /**
     * Deep copy of models and RealmLists. With a store: stores the copies (an object whose primary
     * key is already stored updates that stored object in place) and keeps stored objects as they
     * are. Without one: makes unmanaged copies.
     */
    static Object copy(Object v, RealmStore into, boolean update, Map<Object, Object> done) {
        if (v instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object e : (List<?>) v) list.add(copy(e, into, update, done));
            return list;
        }
        if (!(v instanceof RealmModel)) return v;
        Object dst = done.get(v);
        if (dst != null) return dst;
        if (into != null && into.mManaged.containsKey(v)) return v;
        Meta m = meta(v.getClass());
        if (into != null && m.pk != null) {
            dst = into.findByKey(v.getClass(), m.pk, m.get(m.pk, v));
            if (dst != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + m.get(m.pk, v));
            }
        }
        boolean fresh = dst == null;
        if (fresh) dst = m.newInstance();
        done.put(v, dst);
        for (Field f : m.fields) m.set(f, dst, copy(m.get(f, v), into, update, done));
        if (fresh && into != null) into.add(dst);
        return dst;
    }

    void delete(Collection<?> objects) {
        checkWrite();
        Map<Object, Boolean> gone = new IdentityHashMap<>();
        for (Object o : objects) {
            if (mManaged.remove(o) != null) {
                gone.put(o, Boolean.TRUE);
                mDeleted.put(o, Boolean.TRUE);
            }
        }
        if (gone.isEmpty()) return;
        for (List<Object> table : mTables.values()) table.removeIf(gone::containsKey);
    }

    void deleteClass(Class<?> cls) {
        checkWrite();
        List<Object> table = mTables.get(cls);
        if (table != null) delete(new ArrayList<>(table));
    }

    void deleteAll() {
        checkWrite();
        List<Object> all = new ArrayList<>(mManaged.keySet());
        delete(all);
    }

    static void deleteManaged(Object o) {
        for (RealmStore store : STORES.values()) {
            if (store.inTransaction() && store.mManaged.containsKey(o)) {
                store.delete(Collections.singletonList(o));
                return;
            }
        }
        throw new IllegalStateException("Changing Realm data can only be done from inside a transaction"
                + " of the Realm that holds the object.");
    }

    private void add(Object o) {
        mTables.computeIfAbsent(o.getClass(), c -> new ArrayList<>()).add(o);
        mManaged.put(o, Boolean.TRUE);
    }

    private Object findByKey(Class<?> cls, Field pk, Object key) {
        List<Object> table = mTables.get(cls);
        if (table != null) {
            for (Object o : table) {
                if (Objects.equals(key, read(pk, o))) return o;
            }
        }
        return null;
    }

    private static Object read(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adopts unmanaged objects linked from stored ones and unlinks deleted ones. */
    @SuppressWarnings("unchecked")
    private void sweep() {
        Deque<Object> work = new ArrayDeque<>(mManaged.keySet());
        while (!work.isEmpty()) {
            Object o = work.poll();
            Meta m = meta(o.getClass());
            for (Field f : m.links) {
                Object v = m.get(f, o);
                if (v instanceof RealmModel) {
                    Object w = adopt(v, work);
                    if (w != v) m.set(f, o, w);
                } else if (v instanceof List) {
                    for (ListIterator<Object> it = ((List<Object>) v).listIterator(); it.hasNext(); ) {
                        Object e = it.next();
                        if (!(e instanceof RealmModel)) continue;
                        Object w = adopt(e, work);
                        if (w == null) it.remove();
                        else if (w != e) it.set(w);
                    }
                }
            }
        }
    }

    private Object adopt(Object v, Deque<Object> work) {
        if (mDeleted.containsKey(v)) return null;
        if (mManaged.containsKey(v)) return v;
        Meta m = meta(v.getClass());
        Object same = m.pk == null ? null : findByKey(v.getClass(), m.pk, m.get(m.pk, v));
        if (same != null) {
            for (Field f : m.fields) m.set(f, same, m.get(f, v));
            work.add(same);
            return same;
        }
        add(v);
        work.add(v);
        return v;
    }

    // ---- model reflection

    static Meta meta(Class<?> cls) {
        return METAS.computeIfAbsent(cls, Meta::new);
    }

    /** The stored fields of a model class (its own and inherited; not static, transient or @Ignore). */
    static final class Meta {
        final Field[] fields;
        final Field[] links;
        final Field pk;
        final Map<String, Field> byName = new HashMap<>();
        private final Class<?> mClass;

        Meta(Class<?> cls) {
            mClass = cls;
            List<Field> all = new ArrayList<>();
            List<Field> links = new ArrayList<>();
            Field key = null;
            for (Class<?> c = cls; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                            || f.isAnnotationPresent(Ignore.class) || byName.containsKey(f.getName())) {
                        continue;
                    }
                    f.setAccessible(true);
                    all.add(f);
                    byName.put(f.getName(), f);
                    if (RealmModel.class.isAssignableFrom(f.getType()) || List.class.isAssignableFrom(f.getType())) {
                        links.add(f);
                    }
                    if (f.isAnnotationPresent(PrimaryKey.class)) key = f;
                }
            }
            fields = all.toArray(new Field[0]);
            this.links = links.toArray(new Field[0]);
            pk = key;
        }

        Field field(String name) {
            Field f = byName.get(name);
            if (f == null) {
                throw new IllegalArgumentException("Invalid field name '" + name + "' in " + mClass.getSimpleName());
            }
            return f;
        }

        static Class<?> elementType(Field f) {
            if (List.class.isAssignableFrom(f.getType()) && f.getGenericType() instanceof ParameterizedType) {
                return (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
            }
            return f.getType();
        }

        Object newInstance() {
            try {
                Constructor<?> c = mClass.getDeclaredConstructor();
                c.setAccessible(true);
                return c.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("A model needs a no-argument constructor: " + mClass.getName(), e);
            }
        }

        Object get(Field f, Object o) {
            return read(f, o);
        }

        void set(Field f, Object o, Object v) {
            try {
                f.set(o, v);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
