/*
 * Read-only view of one component's descrambler context, CA descriptor, stream PIDs, stream types
 * and service ids.
 */
package org.ixnelix.net.cas.module;

import org.ixnelix.net.cas.controller.DescramblerContext;

public interface CAServiceComponentInfo {
	
		public DescramblerContext getDescramblerContext();
		public CADescriptor getCADescriptor();
		public int[] getComponentStreamPIDs();
		public int[] getComponentStreamTypes();
		public int[] getServiceIdentifiers();
}
