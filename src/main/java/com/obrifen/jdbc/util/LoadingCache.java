/*
 * Keeps values computed by the subclass's load method in a HashMap guarded by a read-write lock.
 * get looks the key up under the read lock. On a miss it takes the write lock, checks again and
 * calls load, so concurrent callers load a missing key only once. refresh, invalidate and clear
 * only drop entries, and the next get reloads them.
 */
package com.obrifen.jdbc.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class LoadingCache<K, V> {

	/**
	 * Initial HashMap capacity used by the no-argument constructor.
	 */
	private static final int DEF_CACHE_SIZE = 50;

	private final Map<K, V> cache;

	private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
	private final Lock rLock = rwLock.readLock();
	private final Lock wLock = rwLock.writeLock();

	public LoadingCache() {
		this(DEF_CACHE_SIZE);
	}

	public LoadingCache(int initialCapacity) {
		cache = new HashMap<>(initialCapacity);
	}

	public abstract V load(K key) throws Exception;

	public V get(K key) throws ExecutionException {

		V data = null;

		rLock.lock();
		try {
			data = cache.get(key);
		} finally {
			rLock.unlock();
		}

		// A null value counts as a miss, whether the key is absent or was stored with null.
		if (data != null) {
			return data;
		}

		wLock.lock();
		try {
			data = cache.get(key);
			if (data == null) {
				// load runs while the write lock is held, so every other get, size or hasKey call
				// waits until it returns.
				data = load(key);
				cache.put(key, data);
			}
			return data;
		} catch (Exception e) {
			// An exception from load is wrapped with the key in its message and nothing is cached,
			// so the next get tries again.
			throw new ExecutionException("Unable to load cache item<" + key + ">", e);
		} finally {
			wLock.unlock();
		}
	}

	public Map<K, V> getAllPresent() {

		Map<K, V> cacheClone = null;

		rLock.lock();
		try {
			// The entries are copied under the read lock, so the caller gets a snapshot that later
			// puts or removes do not change.
			cacheClone = new HashMap<>(cache.size());
			cacheClone.putAll(cache);
		} finally {
			rLock.unlock();
		}

		return cacheClone;
	}

	public boolean hasKey(K key) {
		rLock.lock();
		try {
			return cache.containsKey(key);
		} finally {
			rLock.unlock();
		}
	}

	public V remove(K key) {
		wLock.lock();
		try {
			return cache.remove(key);
		} finally {
			wLock.unlock();
		}
	}

	/**
	 * This only removes the entry; the value is reloaded on the next get, not here.
	 */
	public void refresh(K key) {
		this.remove(key);
	}

	public void invalidate(K key) {
		this.remove(key);
	}

	public void invalidateAll() {
		wLock.lock();
		try {
			cache.clear();
		} finally {
			wLock.unlock();
		}
	}

	public void clear() {
		this.invalidateAll();
	}

	public int size() {
		rLock.lock();
		try {
			return cache.size();
		} finally {
			rLock.unlock();
		}
	}

}
