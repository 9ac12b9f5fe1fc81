package sdk.common.registry.core;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the maker's service registry: the process-wide services the app registers. */
public final class ServiceRegistry {

	private static final List<Object> services = new ArrayList<Object>();

	private ServiceRegistry() {
	}

	/** Registers a service; one registered before of the same class is replaced. */
	public static synchronized void register(Object service) {
		for (int i = 0; i < services.size(); i++) {
			if (services.get(i).getClass() == service.getClass()) {
				services.set(i, service);
				return;
			}
		}
		services.add(service);
	}
}
