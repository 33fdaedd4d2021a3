package org.davic.net;

/**
 * Points to an entity of the broadcast by a URL string.
 */
public class Locator {
	protected String url;

	public Locator(String url) {
		this.url = url;
	}

	/**
	 * Returns the URL string of this locator.
	 */
	public String toString() {
		return url;
	}
}
