// Stand-in for Realm (io.realm): live query results, refreshed after each commit; see README.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Results made on a Looper thread refresh on that looper after every commit to their store (at
 * once after a commit on their own thread) and then call their listeners there; async results also
 * call them once when loaded. Results of a thread without a Looper refresh when next read.
 */
public class RealmResults<E> extends AbstractList<E> {

    private final RealmStore mStore;
    private final Class<E> mClass;
    private final Predicate<Object> mWhere;
    private final Comparator<Object> mOrder;
    private final Thread mOwner = Thread.currentThread();
    private final Looper mLooper = Looper.myLooper();
    private final int mApp = RealmStore.sApp;
    private final List<RealmChangeListener<RealmResults<E>>> mListeners = new CopyOnWriteArrayList<>();
    private volatile List<E> mData;
    private long mVersion;

    RealmResults(RealmStore store, Class<E> cls, Predicate<Object> where, Comparator<Object> order, boolean async) {
        mStore = store;
        mClass = cls;
        mWhere = where;
        mOrder = order;
        evaluate();
        store.register(this);
        if (async && mLooper != null) post();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        mListeners.add(listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        mListeners.remove(listener);
    }

    public void removeAllChangeListeners() {
        mListeners.clear();
    }

    public boolean load() {
        return true;
    }

    public E first() {
        List<E> data = data();
        if (data.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return data.get(0);
    }

    public boolean deleteAllFromRealm() {
        List<E> data = data();
        mStore.checkWrite();
        if (data.isEmpty()) return false;
        mStore.delete(data);
        mData = Collections.emptyList();
        return true;
    }

    @Override
    public E get(int index) {
        return data().get(index);
    }

    @Override
    public int size() {
        return data().size();
    }

    /** Iterates the results as they were when iteration began. */
    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(data()).iterator();
    }

    void onCommit() {
        if (Thread.currentThread() == mOwner) evaluate();
        if (mLooper != null) post();
    }

    private List<E> data() {
        if (mLooper == null && mVersion != mStore.version && Thread.currentThread() == mOwner) evaluate();
        return mData;
    }

    private void evaluate() {
        mStore.lock.lock();
        try {
            mVersion = mStore.version;
            mData = mStore.select(mClass, mWhere, mOrder);
        } finally {
            mStore.lock.unlock();
        }
    }

    private void post() {
        new Handler(mLooper).post(() -> {
            if (mApp != RealmStore.sApp) return;
            if (mVersion != mStore.version) evaluate();
            for (RealmChangeListener<RealmResults<E>> listener : mListeners) {
                listener.onChange(this);
            }
        });
    }
}
