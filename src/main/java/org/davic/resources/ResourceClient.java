package org.davic.resources;

/**
 * The party that reserved a resource.
 */
public interface ResourceClient {
}
