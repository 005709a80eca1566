/*
 * Checks the screen of devices shared to the user. Bob owns two devices and shares both with Ann,
 * and the screen is opened from the drawer. The test accepts one share, rejects one and accepts
 * the rest, checking the acceptShare fields each time. Accepted devices must later appear on the
 * home strip.
 */
package com.example.tyler.HomeLink.menu;

import static com.example.tyler.HomeLink.TestSupport.waitFor;
import static com.example.tyler.HomeLink.menu.Home.click;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.example.tyler.HomeLink.Activity.MenuActivity;
import com.example.tyler.HomeLink.Activity.SharedDeviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import hk.com.hundredpercent.HomeLink.R;
import stubs.cloud.CloudServer;

/** Devices shared to the user: drawer item → SharedDeviceActivity (issue 5, job 4). */
@RunWith(RobolectricTestRunner.class)
public class SharedDevicesTest {

	static View row(ListView list, int position, int id) {
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	@Test
	public void acceptOneRejectOneAcceptAll() {
		CloudServer cloud = Home.seed();
		// substring(14) is the last character, so the titles end in 4 and 5.
		for (String id : new String[] {"FGHIJ1100000004", "FGHIJ1100000005"}) {
			cloud.addDevice(Home.bob, id, "Bob's " + id.substring(14));
			cloud.share(Home.bob, Home.ann, id);
		}
		MenuActivity menu = Home.start();
		HomeTest.strip(menu, 3);
		Home.drawer(menu, R.id.shared_device);
		// Robolectric only records the intent the menu started, so that intent is replayed into an
		// activity built here.
		SharedDeviceActivity shared = Robolectric.buildActivity(SharedDeviceActivity.class,
				Home.started(menu, SharedDeviceActivity.class)).setup().get();
		ListView list = shared.findViewById(R.id.received_devices_list);
		// Three rows: the two shares made here plus one from the seed, Home.HEATER, which sits
		// first and is named by the first accept.
		waitFor(() -> list.getAdapter().getCount() == 3);

		click(row(list, 0, R.id.received_devices_accept));
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(Home.HEATER, cloud.lastParams("share/acceptShare").get("accept"));
		click(row(list, 0, R.id.received_devices_reject));
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("FGHIJ1100000004", cloud.lastParams("share/acceptShare").get("reject"));
		click(shared.findViewById(R.id.received_devices_accept_all));
		waitFor(() -> list.getAdapter().getCount() == 0);
		// With nothing left, a second accept-all must only show the toast.
		click(shared.findViewById(R.id.received_devices_accept_all));
		Home.toast("No received devices");

		// the accepted devices reach the home strip with the next poll
		Home.advance(30000);
		HomeTest.strip(menu, 5);
	}
}
