// Stand-in for Realm (io.realm): a handle on an in-memory store named by its configuration; see README.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data lives for the process, one store per configuration name. Stored objects are the managed
 * objects; copyToRealm* and insertOrUpdate store deep copies, copyFromRealm returns deep copies.
 * As in the library, a thread shares one instance per configuration: each get counts, each close
 * uncounts, and the last close closes it; the next get then opens a fresh one.
 */
public class Realm implements Closeable {

    private static volatile RealmConfiguration sDefaultConfiguration;
    private static volatile Context sApp;
    private static volatile ThreadLocal<Map<String, Realm>> sOpen = new ThreadLocal<>();

    private final RealmStore mStore;
    private volatile boolean mClosed;
    private int mCount;

    private Realm(RealmStore store) {
        mStore = store;
    }

    /** A new application (each Robolectric test has one) detaches what the last one left: see RealmStore.detachApp. */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sApp != null && sApp != app) {
            RealmStore.detachApp();
            sOpen = new ThreadLocal<>();
        }
        sApp = app;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        sDefaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        checkInit();
        RealmConfiguration configuration = sDefaultConfiguration;
        return getInstance(configuration != null ? configuration : new RealmConfiguration.Builder().build());
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        checkInit();
        Map<String, Realm> open = sOpen.get();
        if (open == null) sOpen.set(open = new HashMap<>());
        // A null configuration throws NullPointerException here; Realm throws
        // IllegalArgumentException for it.
        Realm realm = open.get(configuration.getRealmFileName());
        if (realm == null || realm.mClosed) {
            realm = new Realm(RealmStore.get(configuration.getRealmFileName()));
            open.put(configuration.getRealmFileName(), realm);
        }
        realm.mCount++;
        return realm;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        mStore.begin();
    }

    public void commitTransaction() {
        checkOpen();
        mStore.commit();
    }

    public void cancelTransaction() {
        // There is no closed check here; Realm throws IllegalStateException when a closed instance
        // cancels a transaction.
        mStore.cancel();
    }

    /** Runs the transaction and commits it; cancels it and rethrows when it throws. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (mStore.inTransaction()) cancelTransaction();
            throw e;
        }
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        return mStore.copyIn(object, false, new IdentityHashMap<>());
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return mStore.copyIn(object, true, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        Map<Object, Object> done = new IdentityHashMap<>();
        List<E> out = new ArrayList<>();
        for (E o : objects) out.add(mStore.copyIn(o, true, done));
        return out;
    }

    public void insertOrUpdate(RealmModel object) {
        mStore.copyIn(object, true, new IdentityHashMap<>());
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        Map<Object, Object> done = new IdentityHashMap<>();
        for (RealmModel o : objects) mStore.copyIn(o, true, done);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        // Copies any object, stored or not; Realm throws IllegalArgumentException for an object it
        // does not manage.
        return (E) RealmStore.copy(object, null, false, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        Map<Object, Object> done = new IdentityHashMap<>();
        List<E> out = new ArrayList<>();
        for (E o : objects) out.add((E) RealmStore.copy(o, null, false, done));
        return out;
    }

    public void delete(Class<? extends RealmModel> clazz) {
        mStore.deleteClass(clazz);
    }

    public void deleteAll() {
        mStore.deleteAll();
    }

    @Override
    public void close() {
        synchronized (Realm.class) {
            // Any thread may close here; Realm throws IllegalStateException when an instance is
            // closed on a thread other than the one that opened it.
            if (mCount > 0 && --mCount == 0) mClosed = true;
        }
    }

    RealmStore store() {
        return mStore;
    }

    void checkOpen() {
        if (mClosed) throw new IllegalStateException("This Realm instance has already been closed.");
    }

    private static void checkInit() {
        if (sApp == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
