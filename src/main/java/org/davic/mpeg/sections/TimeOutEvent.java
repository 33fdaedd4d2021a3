package org.davic.mpeg.sections;

/**
 * This Event is raised if the SectionFilter's timeout is exceeded
 */
public class TimeOutEvent extends org.davic.mpeg.sections.EndOfFilteringEvent{

    public TimeOutEvent(SectionFilter f, Object appData) {
        super(f,appData);
    }
    
    /**
     * Returns null even though the event is built from a filter; use getAppData to tell filters
     * apart.
     */
    public Object getSource(){
      //This MAY return null
      return null;
    }

}
