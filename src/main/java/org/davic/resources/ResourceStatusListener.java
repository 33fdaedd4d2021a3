package org.davic.resources;

/**
 * Hears changes of a resource status.
 */
public interface ResourceStatusListener {
	public void statusChanged(ResourceStatusEvent event);
}
