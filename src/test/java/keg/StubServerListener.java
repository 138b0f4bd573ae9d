package keg;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import keg.stubs.StubServer;

/**
 * Starts the local stand-in server of stubs/ before the first test; it ends with the test JVM.
 */
public class StubServerListener extends RunListener {
	/**
	 * Runs once before any test, so the tests' network calls find the server.
	 */
	public void testRunStarted(Description description) throws Exception {
		StubServer.start();
	}
}
