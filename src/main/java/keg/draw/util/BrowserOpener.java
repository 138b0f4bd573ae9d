package keg.draw.util;

import java.awt.Desktop;
import java.net.URI;

/**
 * Hands a URL to the system's web browser.
 */
public class BrowserOpener {

	/**
	 * Opens url in the browser; an empty url is ignored, and a failure is only printed.
	 */
	public static void showURL(String url) {
		if (url == null || url.trim().length() == 0) {
			return;
		}
		try {
			if (Desktop.isDesktopSupported()
					&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url.trim()));
			} else {
				// Without desktop browse support, the URL is passed to xdg-open instead.
				new ProcessBuilder("xdg-open", url.trim()).start();
			}
		} catch (Exception e) {
			System.out.println("Can not open the browser: " + url);
		}
	}
}
