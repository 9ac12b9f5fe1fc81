/*
 * Cache backed by an insertion-ordered LinkedHashMap that drops its eldest entry once a put pushes
 * the size past capacity, which defaults to 50000.
 */
package app.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<T> extends LinkedHashMap<Object, T> implements Cache<T> {
	
	private int capacity;
	
	public LruCache() {
		this(50000);
	}
	
	public LruCache(int capacity) {
		this.capacity = capacity;	
	}

	public void cache(Object key, T object) {
		put(key, object);
	}

	public boolean contains(Object key) {
		return containsKey(key);
	}

	public T fetch(Object key) {
		return get(key);
	}
	
	/**
	 * LinkedHashMap calls this after each insert; with capacity 2, putting a third key evicts the
	 * first key put.
	 */
	@Override
	protected boolean removeEldestEntry(Map.Entry<Object, T> eldest) {
		return size() > capacity;
	}

	public T take(Object key) {
		return remove(key);
	}

}
