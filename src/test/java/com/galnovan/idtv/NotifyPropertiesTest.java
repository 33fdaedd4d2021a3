/*
 * Checks that NotifyProperties.set stores the value, then calls each listener added without a key
 * with its app data, the name and the old and new values, and then the listeners of that key.
 * Removing by key or by listener stops each kind.
 */
package com.galnovan.idtv;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NotifyPropertiesTest {
	@Test
	public void setTellsEveryKeysListenersAndTheKeysOwnUntilRemoved() {
		List<String> heard = new ArrayList<String>();
		PropertiesListener all = (appData, name, oldValue, newValue) -> heard.add(appData + ":" + name + ":" + oldValue + ">" + newValue);
		PropertiesListener one = (appData, name, oldValue, newValue) -> heard.add(appData + ":" + name + ">" + newValue);
		NotifyProperties.addChangeCallback("all", all);
		NotifyProperties.addChangeCallback("vol", "volume", one);

		NotifyProperties.set("volume", 5);
		NotifyProperties.set("volume", 7);
		NotifyProperties.set("mute", true);
		assertEquals(7, NotifyProperties.get("volume"));
		// The first set of a key passes null as the old value, and mute has no key listener.
		assertEquals(List.of("all:volume:null>5", "vol:volume>5", "all:volume:5>7", "vol:volume>7", "all:mute:null>true"), heard);

		heard.clear();
		NotifyProperties.removeChangeCallbackByKey("volume");
		NotifyProperties.set("volume", 8);
		NotifyProperties.removeChangeCallabck(all);
		NotifyProperties.set("volume", 9);
		assertEquals(List.of("all:volume:7>8"), heard);
	}
}
