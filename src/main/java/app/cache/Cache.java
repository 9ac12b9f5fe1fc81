/*
 * Contract for a keyed store with put, lookup, membership, emptiness and remove-on-read.
 */
package app.cache;

public interface Cache<T> {
	void cache(Object key, T object);
	
	boolean contains(Object key);
	
	T fetch(Object key);

    boolean isEmpty();

    T take(Object key);
}
