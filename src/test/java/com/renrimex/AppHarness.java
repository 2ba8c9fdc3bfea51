package com.renrimex;

import android.os.Looper;

import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the stand-in server and waiting for the app's timers and background tasks. */
public class AppHarness {

	/** Starts the stand-in server; a server already on the port (another test JVM's) serves as well. */
	public static void startServer() {
		try {
			// Any UncheckedIOException from start is taken to mean the port is already served.
			StubServer.start();
		} catch (UncheckedIOException alreadyRunning) {
		}
	}

	/** Lets the main looper's clock run on by that many milliseconds. */
	public static void idle(long millis) {
		// The clock moves on by that much and the tasks that fall due run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds (background tasks and java.util.Timer threads run for real). */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// 300 tries of 50 ms sleep allow about 15 s before the test fails.
		for (int i = 0; i < 300; i++) {
			// Main thread tasks posted by background work run before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}
}
