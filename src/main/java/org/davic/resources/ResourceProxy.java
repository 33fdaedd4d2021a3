package org.davic.resources;

/**
 * Stands for a reserved resource.
 */
public interface ResourceProxy {
	public ResourceClient getClient();
}
