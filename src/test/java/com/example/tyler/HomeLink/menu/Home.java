/*
 * Shared fixture for the MenuActivity tests. seed builds a CloudServer in which Bob shares his
 * heater with Ann, then logs Ann in through the prefs. start opens MenuActivity and lets its first
 * poll run, and the remaining helpers drive Robolectric's main looper, fragments, the drawer,
 * started intents, dialogs and toasts. All state is static: seed sets the cloud, ann and bob
 * fields that the tests read afterwards.
 */
package com.example.tyler.HomeLink.menu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;

import com.example.tyler.HomeLink.Activity.MenuActivity;
import com.example.tyler.HomeLink.TestSupport;
import com.example.tyler.HomeLink.device2.AppConfig;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.example.tyler.HomeLink.prefs.Prefs;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hk.com.hundredpercent.HomeLink.R;
import stubs.cloud.CloudServer;

/** The home screen's test setting: Ann with two sockets, and Bob, who shares his heater with her. */
final class Home {
	static final String ANN = "ann@example.com", BOB = "bob@example.com";
	static final String LAMP = "ABCDE1100000001", FAN = "ABCDE1100000002", HEATER = "FGHIJ1100000003";
	static CloudServer cloud;
	static String ann, bob;

	static CloudServer seed() {
		cloud = TestSupport.cloud();
		ann = cloud.addUser(ANN, "secret", "Ann", true);
		bob = cloud.addUser(BOB, "secret", "Bob", true);
		cloud.addDevice(ann, LAMP, "Lamp");
		cloud.addDevice(ann, FAN, "Fan");
		cloud.addDevice(bob, HEATER, "Heater");
		// The share needs both users and Bob's heater to exist, so it comes after them; login
		// comes last, with an empty password session.
		cloud.share(bob, ann, HEATER);
		login(ann, ANN, "");
		return cloud;
	}

	/** The prefs as LoginActivity's Prefs.putAll leaves them. */
	static void login(String userId, String email, String pwSession) {
		Map<String, Object> map = new HashMap<>();
		map.put("USERNAME", email);
		map.put("USERID", userId);
		map.put("TOKEN", "push-token");
		map.put("APPINTERVAL", "30000");
		map.put("FIRSTOPEN", false);
		map.put("RememberMe", true);
		map.put("PW_SESSION", pwSession);
		Prefs.putAll(RuntimeEnvironment.getApplication(), map);
		AppConfig.userName = "ON";
		// Cleared so that no manager from an earlier test remains in the static field.
		DeviceManager.instance = null;
	}

	/** MenuActivity started, with its first poll (200 ms after onResume) answered. */
	static MenuActivity start() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// 300 ms passes the 200 ms delay before the first poll.
		advance(300);
		return menu;
	}

	/** Moves Robolectric's clock on, running what falls due. */
	static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A fragment shown in MenuActivity's container, with the arguments MenuActivity gives its lists. */
	static <F extends Fragment> F attach(MenuActivity menu, F fragment) {
		Bundle args = new Bundle();
		// PASSWORD is not among the keys login writes, so its argument is whatever Prefs.getString
		// gives for a missing key.
		for (String key : new String[] {"USERID", "APPINTERVAL", "TOKEN", "USERNAME", "PASSWORD"})
			args.putString(key, Prefs.getString(menu, key));
		fragment.setArguments(args);
		menu.getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
		// executePendingTransactions runs the replace now rather than on a later looper turn, so
		// the fragment's views exist when this returns.
		menu.getFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		return fragment;
	}

	/** Receivers registered for the device list's update broadcast. */
	static long receivers() {
		// Counting these lets a test see whether a screen unregistered its listener for
		// DeviceListUpdated.
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(w -> w.intentFilter.hasAction("DeviceListUpdated")).count();
	}

	static void drawer(MenuActivity menu, int item) {
		NavigationView nav = menu.findViewById(R.id.nav_view);
		nav.getMenu().performIdentifierAction(item, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent started(Activity activity, Class<?> target) {
		Intent intent;
		// Each call consumes started intents up to and including the first one for target; intents
		// before it are discarded, and null comes back once the queue is empty.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
			if (target.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()))
				return intent;
		return null;
	}

	/** The newest showing AlertDialog with that title. */
	static AlertDialog dialog(String title) {
		AlertDialog[] found = new AlertDialog[1];
		// The array holds the match because the lambda can only capture effectively final
		// variables; since the loop keeps the last match, the newest dialog wins.
		TestSupport.waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
					found[0] = (AlertDialog) d;
			return found[0] != null;
		});
		return found[0];
	}

	static void toast(String text) {
		// Only the latest toast is compared, so an earlier toast with the same text does not
		// count.
		TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
