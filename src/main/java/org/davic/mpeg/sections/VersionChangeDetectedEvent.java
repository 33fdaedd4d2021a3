package org.davic.mpeg.sections;

/**
 * This Event is raised when a change of the version_number of a Service Information
 * table is detected while all the sections of the table are being filtered.
 */
public class VersionChangeDetectedEvent
    extends org.davic.mpeg.sections.SectionFilterEvent{

    public VersionChangeDetectedEvent(SectionFilter f,Object appData) {
        super(f, appData);
    }
    
    /**
     * Returns null like TimeOutEvent, though the constructor takes a filter.
     */
    public Object getSource(){
      //This MAY return null
      return null;
    }
    
    /**
     * @return the original version
     */
    public int getOriginalVersion(){
      // Always 0; the old version number is not tracked.
      return 0;
    }
    
    /**
     * @return the new version
     */
    public int getNewVersion(){
      // Always 0 as well.
      return 0;
    }
    
}
