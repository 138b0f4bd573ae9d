/*
 * Holds one static proxy URL and copies it into the JVM's http.proxy system properties. Settings
 * arrive as text through setProxy(String). When no proxy is set, the getters return an empty host,
 * an empty protocol and port 80.
 */
package keg.draw.util;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ProxyManager {

	private static URL proxy = null;

	public static void setProxy(String proxyS) {
		try {
			// Null or empty text clears the proxy. Malformed text also clears it and then shows a
			// warning, so a bad value never leaves the previous proxy active.
			if (proxyS != null && !proxyS.equals("")) {
				setProxy(new URL(proxyS));
			} else {
				setProxy((URL) null);
			}
		} catch (MalformedURLException e) {
			setProxy((URL) null);
			JOptionPane
					.showMessageDialog(new JFrame(),
							"Malformed URL Exception.(can't set proxy url.)",
							"WARNING", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Clearing sets http.proxySet to false and removes the proxyHost and proxyPort system
	 * properties.
	 */
	public static void setProxy(URL p) {
		ProxyManager.proxy = p;
		if (ProxyManager.proxy != null) {
			System.setProperty("http.proxySet", "true");
			// Host and port are read back through the getters, so a URL with no port sets
			// http.proxyPort to its protocol's default.
			System.setProperty("http.proxyHost", ProxyManager.getProxyHost());
			System.setProperty("http.proxyPort", String
					.valueOf(ProxyManager.getProxyPort()));
		} else {
			System.setProperty("http.proxySet", "false");
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
	
	public static boolean hasProxyInfo() {
		return proxy != null;
	}

	public static URL getURLOnProxy(String file) throws MalformedURLException {
		// With no proxy set, the protocol passed here is empty, so callers depend on a proxy
		// having been set first.
		return new URL(getProxyProtocol(), getProxyHost(), getProxyPort(), file);
	}

	public static String getProxyHost() {
		if (proxy == null) {
			return "";
		} else {
			return proxy.getHost();
		}
	}

	public static int getProxyPort() {
		if (proxy == null) {
			return 80;
		} else {
			// A URL without an explicit port gives its protocol's default port, e.g. 80 for http.
			return proxy.getPort() == -1 ? proxy.getDefaultPort() : proxy.getPort();
		}
	}

	public static String getProxyProtocol() {
		if (proxy == null) {
			return "";
		} else {
			return proxy.getProtocol();
		}
	}

	/**
	 * @return proxy
	 */
	public static URL getProxyURL() {
		return proxy;
	}

}
