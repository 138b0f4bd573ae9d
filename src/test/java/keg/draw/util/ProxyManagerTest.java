/*
 * Sets an HTTP proxy URL through ProxyManager and reads the JVM's http.proxy* system properties
 * back; the values held before each test are captured at construction and put back after it, and
 * any that were absent are cleared again.
 */
package keg.draw.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/** The proxy setting as the JVM's http proxy properties; the properties are restored after. */
public class ProxyManagerTest {

	private final String[] keys = { "http.proxySet", "http.proxyHost", "http.proxyPort" };
	private final String[] saved = { System.getProperty(keys[0]), System.getProperty(keys[1]),
			System.getProperty(keys[2]) };

	@After
	public void restore() {
		// The proxy is cleared first, so only the saved values remain afterwards.
		ProxyManager.setProxy((String) null);
		for (int i = 0; i < keys.length; i++) {
			if (saved[i] == null)
				System.clearProperty(keys[i]);
			else
				System.setProperty(keys[i], saved[i]);
		}
	}

	@Test
	public void proxyWithoutPortUsesDefaultPortAndClearingRemovesIt() {
		ProxyManager.setProxy("http://proxy.example");
		assertEquals("proxy.example", System.getProperty("http.proxyHost"));
		// A URL with no port gives port 80 and the host without its scheme.
		assertEquals("80", System.getProperty("http.proxyPort"));

		ProxyManager.setProxy("");
		assertEquals("false", System.getProperty("http.proxySet"));
		assertNull(System.getProperty("http.proxyHost"));
		assertNull(System.getProperty("http.proxyPort"));
	}
}
