package support.function.provider;

/**
 * Stand-in for the maker's support library: a value asked for when it is needed.
 */
public interface ValueProvider<T> {

	T get();
}
