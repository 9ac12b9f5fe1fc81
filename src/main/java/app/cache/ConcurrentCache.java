/*
 * Adapts ConcurrentHashMap to Cache by delegating each operation to the map, which rejects null
 * keys and values.
 */
package app.cache;

import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentCache<T> extends ConcurrentHashMap<Object, T> implements Cache<T> {

	public void cache(Object key, T object) {
		put(key, object);
	}

	public boolean contains(Object key) {
		return containsKey(key);
	}

	public T fetch(Object key) {
		return get(key);
	}

	public T take(Object key) {
		return remove(key);
	}

}
