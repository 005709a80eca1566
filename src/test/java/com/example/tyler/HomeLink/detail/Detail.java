/*
 * A shared fixture for the detail-screen tests, kept in static fields that DetailPagesTest and
 * DetailScreenTest import whole. seed must run first. It fills the cloud server with Ann and five
 * devices, writes the prefs and session token a login leaves, and waits for DeviceManager to load
 * the list. open then starts DeviceDetailActivity for one id and waits until its start-up requests
 * stop. Each controller it opens is recorded, so closeAll can tear them all down between tests.
 */
package com.example.tyler.HomeLink.detail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.example.tyler.HomeLink.Activity.DeviceDetailActivity;
import com.example.tyler.HomeLink.TestSupport;
import com.example.tyler.HomeLink.device2.AppConfig;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.example.tyler.HomeLink.prefs.Prefs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.cloud.CloudServer;

/** The detail screen's test setting: Ann, logged in, with a socket and four sensors in the cloud. */
final class Detail {
	/**
	 * One id for each kind of device the tests open. All five are added to Ann in seed.
	 */
	static final String SOCKET = "ABCDE1100000001", MOTION = "ABCDE0400000002", THERMO = "ABCDE1800000003",
			DOOR = "ABCDE0600000004", FRIDGE = "ABCDE0800000005";
	static CloudServer cloud;
	/**
	 * Every controller open has built and not yet torn down; closeAll empties it.
	 */
	static final List<ActivityController<?>> opened = new ArrayList<>();

	/** The cloud seeded, the session as LoginActivity and MenuActivity leave it, and DeviceManager's list loaded. */
	static CloudServer seed() {
		cloud = TestSupport.cloud();
		String ann = cloud.addUser("ann@example.com", "secret", "Ann", true);
		cloud.addDevice(ann, SOCKET, "Lamp");
		cloud.addDevice(ann, MOTION, "Hall");
		cloud.addDevice(ann, THERMO, "Freezer");
		cloud.addDevice(ann, DOOR, "Door");
		cloud.addDevice(ann, FRIDGE, "Fridge");
		Application app = RuntimeEnvironment.getApplication();
		Map<String, Object> prefs = new HashMap<>();
		prefs.put("USERNAME", "ann@example.com");
		prefs.put("USERID", ann);
		prefs.put("APPINTERVAL", "30000");
		Prefs.putAll(app, prefs);
		// The session token is set to Ann's user id, the same value the USERID pref holds.
		AppConfig.sessionToken = ann;
		// The singleton is cleared before getInstance is called.
		DeviceManager.instance = null;
		DeviceManager.getInstance(app).refreshDeviceList();
		// The list arrives asynchronously, so the wait holds only once all five seeded devices are
		// in.
		TestSupport.waitFor(() -> DeviceManager.devices.size() == 5);
		return cloud;
	}

	/** DeviceDetailActivity for that device, laid out, with its first requests answered. */
	static DeviceDetailActivity open(String deviceId) {
		// The request count is taken before the screen starts, so settled can demand at least one
		// new request.
		int before = cloud.requests().size();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceDetailActivity.class).putExtra("DEVICEID", deviceId);
		ActivityController<DeviceDetailActivity> c = Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup();
		opened.add(c);
		// 100 ms of looper time lets the screen post its first calls.
		advance(100);
		TestSupport.waitFor(() -> settled(before));
		return c.get();
	}

	/** No request has arrived at the cloud for a moment. */
	static boolean settled(int before) {
		int n = cloud.requests().size();
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
			// An interrupt counts as settled, which ends the surrounding waitFor.
			return true;
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Settled needs two things: the count must not change across a 150 ms pause and a looper
		// idle, and at least one request must have arrived since before.
		return n == cloud.requests().size() && n > before;
	}

	static void closeAll() {
		// Each screen goes through pause, stop and destroy in that order, so its teardown code
		// runs before the next test seeds again.
		for (ActivityController<?> c : opened)
			c.pause().stop().destroy();
		opened.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static int count(String path) {
		return TestSupport.count(cloud, path);
	}

	static int icon(View view) {
		Drawable d = ((ImageView) view).getDrawable();
		// 0 stands for no drawable. Otherwise the value is the resource id the drawable was
		// created from, which the tests compare with R.drawable constants.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	/** A finger put down at (x, y) of the view and lifted there. */
	static void tap(View view, float x, float y) {
		// Down at time 0 and up at 10 ms on the same point, so the view sees a tap with no
		// movement.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}
}
