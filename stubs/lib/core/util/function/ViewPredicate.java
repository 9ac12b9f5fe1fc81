package lib.core.util.function;

/**
 * Stand-in for the maker's predicate over views: a test of one value. Callers implement it under
 * either of its two names, apply or test; each name answers through the other.
 */
public interface ViewPredicate<T> {

	default boolean apply(T value) {
		return test(value);
	}

	default boolean test(T value) {
		return apply(value);
	}
}
