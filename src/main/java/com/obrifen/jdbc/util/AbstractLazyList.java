/*
 * Wraps a list whose contents are built on first use: a subclass supplies them through createList,
 * and each List method other than clear first calls doDelegating, which builds the backing list
 * once and then forwards the call to it. equals skips this step only when the object is compared
 * with itself. The read-write lock guards only the creation of that backing list; the forwarded
 * calls themselves run without holding it. A null from createList is replaced by an empty
 * ArrayList. Calling clear before first use installs an empty list, so createList is then never
 * called.
 */
package com.obrifen.jdbc.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AbstractLazyList<E> implements List<E>, RandomAccess {

    /**
     * Held only while checking or assigning delegate, in doDelegating and clear.
     */
    protected final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Null until the first call to doDelegating or clear; once set, this class never resets it to
     * null.
     */
    private List<E> delegate;

    /**
     * Called at most once per instance, under the write lock, on the first forwarded call; it may
     * return null, which yields an empty list.
     */
    protected abstract List<E> createList();

    /**
     * The fast path takes only the read lock to see whether the list exists. On a miss it releases
     * that lock and takes the write lock, because a ReentrantReadWriteLock cannot upgrade a held
     * read lock to a write lock.
     */
    private void doDelegating() {
        Lock rLock = lock.readLock();
        rLock.lock();
        if (delegate != null) {
            rLock.unlock();
            return;
        }
        rLock.unlock();

        Lock wLock = lock.writeLock();
        wLock.lock();
        try {
            // double-checked locking
            if (delegate != null) {
                // Another thread built the list between the read lock being released and the write
                // lock being taken, so createList must not run again.
                return;
            } else {
                delegate = createList();
                // A null result becomes an empty, growable list, so no later forwarded call sees a
                // null delegate.
                if (delegate == null) {
                    delegate = new ArrayList<>(0);
                }
            }
        } finally {
            wLock.unlock();
        }
    }

    @Override
    public int size() {
        doDelegating();
        return delegate.size();
    }

    @Override
    public boolean isEmpty() {
        doDelegating();
        return delegate.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        doDelegating();
        return delegate.contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        doDelegating();
        return delegate.iterator();
    }

    @Override
    public Object[] toArray() {
        doDelegating();
        return delegate.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        doDelegating();
        return delegate.toArray(a);
    }

    @Override
    public boolean add(E element) {
        doDelegating();
        return delegate.add(element);
    }

    @Override
    public boolean remove(Object o) {
        doDelegating();
        return delegate.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        doDelegating();
        return delegate.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        doDelegating();
        return delegate.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        doDelegating();
        return delegate.addAll(index, c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        doDelegating();
        return delegate.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        doDelegating();
        return delegate.retainAll(c);
    }

    @Override
    public E get(int index) {
        doDelegating();
        return delegate.get(index);
    }

    @Override
    public E set(int index, E element) {
        doDelegating();
        return delegate.set(index, element);
    }

    @Override
    public void add(int index, E element) {
        doDelegating();
        delegate.add(index, element);
    }

    @Override
    public E remove(int index) {
        doDelegating();
        return delegate.remove(index);
    }

    @Override
    public int indexOf(Object o) {
        doDelegating();
        return delegate.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        doDelegating();
        return delegate.lastIndexOf(o);
    }

    @Override
    public ListIterator<E> listIterator() {
        doDelegating();
        return delegate.listIterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        doDelegating();
        return delegate.listIterator(index);
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        doDelegating();
        return delegate.subList(fromIndex, toIndex);
    }

    /**
     * Do not re-create list. 
     */
    @Override
    public void clear() {
        // An existing list is cleared in place. Before first use an empty list is installed
        // instead, so createList is skipped for the rest of the object's life.
        Lock wLock = lock.writeLock();
        wLock.lock();
        try {
            if (delegate != null) {
                delegate.clear();
            } else {
                delegate = new ArrayList<>(0);
            }
        } finally {
            wLock.unlock();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Checking identity first means comparing the list with itself does not force createList.
        if (this == o) {
            return true;
        }
        doDelegating();
        return delegate.equals(o);
    }

    @Override
    public int hashCode() {
        doDelegating();
        return delegate.hashCode();
    }

    @Override
    public String toString() {
        doDelegating();
        return delegate.toString();
    }
}
