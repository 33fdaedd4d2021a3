/*
 * Named permission; BasicPermission matches hierarchical names with wildcards and ignores actions.
 */
package org.ixnelix.net.cas.module;

import java.security.BasicPermission;

public class CASPemission extends BasicPermission
{

	public CASPemission(String name)
	{
		super(name);
	}

	public CASPemission(String name, String actions)
	{
		super(name,actions);
	}

}
