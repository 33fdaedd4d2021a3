package org.ixnelix.net.cas.module;

/**
 * Status of a CA operation.
 */
public interface CAStatus 
{
	public boolean isSuccess();
	public int getCAToken();
}
