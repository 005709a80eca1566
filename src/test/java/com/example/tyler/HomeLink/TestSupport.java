package com.example.tyler.HomeLink;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import stubs.cloud.CloudServer;

/** Shared test helpers: the cloud stand-in, and waiting for AQuery answers that arrive on a background thread. */
public final class TestSupport {

	/** The cloud stand-in, running and emptied. */
	public static CloudServer cloud() {
		CloudServer cloud = CloudServer.start();
		cloud.reset();
		return cloud;
	}

	/** Posts to that path (relative to /smart/) that the cloud stand-in has had. */
	public static int count(CloudServer cloud, String path) {
		return (int) cloud.requests().stream().filter(path::equals).count();
	}

	/** Idles the main looper until cond holds; fails the test after about 10 s. */
	public static void waitFor(BooleanSupplier cond) {
		// counted, not timed: Robolectric's clock stands still in the sandbox
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		fail("condition not met within 10 s");
	}
}
