/*
 * Checks two Cache implementations through their shared interface: what is evicted when one
 * overflows, and that take removes what it returns.
 */
package app.cache;

import static org.junit.Assert.*;

import org.junit.Test;

public class CacheTest {

	@Test
	public void lruCacheEvictsTheEntryInsertedFirstOnceFull() {
		Cache<String> cache = new LruCache<>(2);
		cache.cache("a", "1");
		cache.cache("b", "2");
		assertEquals("1", cache.fetch("a"));
		// Although "a" was just fetched, adding a third entry still evicts it, so eviction here
		// follows insertion order, not last access.
		cache.cache("c", "3");
		assertFalse(cache.contains("a"));
		assertEquals("2", cache.take("b"));
		assertFalse(cache.contains("b"));
		assertEquals("3", cache.fetch("c"));
	}

	@Test
	public void concurrentCacheTakesEntriesAndRefusesNulls() {
		Cache<String> cache = new ConcurrentCache<>();
		assertTrue(cache.isEmpty());
		cache.cache("k", "v");
		assertEquals("v", cache.take("k"));
		assertTrue(cache.isEmpty());
		assertThrows(NullPointerException.class, () -> cache.cache(null, "v"));
	}
}
