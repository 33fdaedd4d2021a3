package org.ixnelix.system.ota;

import java.util.EventObject;

/**
 * An over-the-air upgrade notice: type 0 for a graded upgrade, 1 for a secondary upgrade.
 */
public class OTAEvent extends EventObject {
	int type;

	public OTAEvent(Object source, int type) {
		super(source);
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
