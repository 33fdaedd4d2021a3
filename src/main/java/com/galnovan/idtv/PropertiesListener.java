package com.galnovan.idtv;

/**
 * A PropertiesListener allows listening to any change events on an internal
 * hash map holding any key/value pairs of objects.
 */
public interface PropertiesListener {

   /**
    * Called when a new value is set to a key in a map.
    * 
    * @param appData
    *           the application specific data
    * @param name
    *           the name of the property upon which the change occurred
    * @param oldValue
    *           the old value of the property, if any
    * @param newValue
    *           the new value of the property
    */
   public void propertyChange(Object appData, String name, Object oldValue, Object newValue);
}
