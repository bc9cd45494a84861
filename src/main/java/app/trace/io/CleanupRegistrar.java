/*
 * Once injection is done, @PostConstruct adds the injected CleanupTask to the shutdown hook
 * registry, so temporary files are removed at shutdown.
 */
package app.trace.io;

import shutdown.ShutdownHookRegistry;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class CleanupRegistrar {

	private final ShutdownHookRegistry registry;
	private final CleanupTask task;

	@Inject
	public CleanupRegistrar(final ShutdownHookRegistry registry, final CleanupTask task) {
		this.registry = registry;
		this.task = task;
	}

	@PostConstruct
	public void register() {
		registry.add(task);
	}
}
