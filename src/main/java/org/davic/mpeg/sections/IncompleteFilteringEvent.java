/*
 * Subtype of EndOfFilteringEvent, so it also counts as an end of filtering; getSource returns
 * null.
 */
package org.davic.mpeg.sections;

public class IncompleteFilteringEvent extends EndOfFilteringEvent {
	public IncompleteFilteringEvent(SectionFilter f, Object appData) {
		super(f, appData);
	}

	public Object getSource() {
		return null;
	}
}
