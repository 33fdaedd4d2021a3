package org.davic.mpeg.sections;

import java.util.EventObject;

/**
 * The base class for all SectionFilter events.
 *
 */
public class SectionFilterEvent extends EventObject {
	SectionFilter filter;
	Object appData;
	/**
	 * The SectionFilterEvent constructor initializes the EventObject parent
	 * to the supplied source value.
	 *
	 * @param f the section filter
	 * @param appData the application data
	 */
	public SectionFilterEvent(SectionFilter f, Object appData) {
		// EventObject rejects a null source, so a filter is required.
		super(f);
		this.filter = f;
		this.appData = appData;
	}

	/**
	 * Subclasses such as TimeOutEvent override this again and return null.
	 */
	@Override
	public Object getSource() {
		return this.filter;
	}

	/**
	 * Returns an integer used to identify this section filtering operation.
	 * Always 0 in this implementation.
	 *
	 * @return the filtering id
	 */
	public int getFilteringId() {
		// Always 0, whatever the filter.
		return 0;
	}

	/**
	 * Returns the application specific data previously passed
	 * into startFiltering.
	 *
	 * @return the application data of type java.lang.Object
	 */
	public Object getAppData() {
		return appData;
	}
}
