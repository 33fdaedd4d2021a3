package org.davic.resources;

/**
 * Owns resources and tells listeners when their status changes.
 */
public interface ResourceServer {
	public void addResourceStatusEventListener(ResourceStatusListener listener);
	
	public void removeResourceStatusEventListener(ResourceStatusListener listener);
}
