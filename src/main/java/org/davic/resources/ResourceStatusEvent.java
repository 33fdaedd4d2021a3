package org.davic.resources;

import java.util.EventObject;

/**
 * An API class provides a notification of the resource status.
 *
 */
public class ResourceStatusEvent extends EventObject {
	/**
	 * EventObject rejects a null source with IllegalArgumentException. A non-null source is still
	 * kept, even though getSource() below hides it.
	 */
	public ResourceStatusEvent(Object source){
		super(source);
	}

	/**
	 * Always returns null.
	 */
	@Override
	public Object getSource(){
		return null;
	}
};
