/*
 * Exercises the sensor list fragment against the in-memory cloud, with three sensors added for the
 * seeded user. It checks the status icon toggle and its setDeviceStatus call, then opening device
 * detail, refresh, saving the order after edit, sharing, and deleting by long press. It also
 * checks that a back-stack round trip leaves the receiver count unchanged. Each step waits on the
 * list adapter or on the cloud's recorded requests, since results only show once the app's
 * requests have been answered.
 */
package com.example.tyler.HomeLink.menu;

import static com.example.tyler.HomeLink.TestSupport.waitFor;
import static com.example.tyler.HomeLink.menu.Home.click;
import static com.example.tyler.HomeLink.menu.Home.dialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.example.tyler.HomeLink.Activity.DeviceDetailActivity;
import com.example.tyler.HomeLink.Activity.MenuActivity;
import com.example.tyler.HomeLink.device.SensorListFragment;
import com.example.tyler.HomeLink.device2.Device;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hk.com.hundredpercent.HomeLink.R;
import stubs.cloud.CloudServer;

/** The sensor list (SensorListFragment from MenuActivity's fragments, in its container; issue 5, job 3). */
@RunWith(RobolectricTestRunner.class)
public class SensorListTest {
	/**
	 * Characters 5 and 6 of each 15-character id are the type code the cloud server reads (04, 06,
	 * 07). Each one added gets the next seq, so the list starts as DOOR, WINDOW, MOTION.
	 */
	static final String DOOR = "ABCDE0400000011", WINDOW = "ABCDE0600000012", MOTION = "ABCDE0700000013";

	/**
	 * Builds a fresh row view for that position through the adapter rather than taking the
	 * on-screen child, so it reflects the adapter's current data.
	 */
	static View row(DragSortListView list, int position, int id) {
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	static int icon(DragSortListView list, int position) {
		// getCreatedFromResId is Robolectric's record of the drawable resource the image was made
		// from, so icons are compared by resource id.
		return shadowOf(((ImageView) row(list, position, R.id.localAlarm)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void sensorsStatusOpenRefreshReorderDeleteShare() {
		CloudServer cloud = Home.seed();
		cloud.addDevice(Home.ann, DOOR, "Door");
		cloud.addDevice(Home.ann, WINDOW, "Window");
		cloud.addDevice(Home.ann, MOTION, "Motion");
		MenuActivity menu = Home.start();
		HomeTest.strip(menu, 3);
		Home.attach(menu, SensorListFragment.getInstance());
		DragSortListView list = menu.findViewById(R.id.tag_dslv);
		waitFor(() -> list.getAdapter().getCount() == 3);
		// Position 1 is WINDOW, whose status starts as enable on the cloud server, so its row
		// shows the on icon.
		assertEquals(R.drawable.list_06_on, icon(list, 1));

		// status toggle, then the list reloads with the new status
		click(row(list, 1, R.id.localAlarm));
		// The cloud server flips enable to disable on each setDeviceStatus, and the reloaded row
		// must then show the off icon.
		waitFor(() -> icon(list, 1) == R.drawable.list_06_off);
		assertEquals(WINDOW, cloud.lastParams("device/setDeviceStatus").get("deviceId"));
		assertEquals(Home.ann, cloud.lastParams("device/setDeviceStatus").get("userId"));

		click(row(list, 0, R.id.device_listitem_device_title));
		assertEquals(DOOR, Home.started(menu, DeviceDetailActivity.class).getStringExtra("DEVICEID"));
		click(menu.findViewById(R.id.tag_fragment_refreshBtn));
		// Refresh is only seen through the resetChange request reaching the server.
		waitFor(() -> cloud.requests().contains("device/resetChange"));

		// every edit starts from id order: leaving without a drag saves it; then drag the head to the end and save
		click(menu.findViewById(R.id.tag_fragment_editBtn));
		click(menu.findViewById(R.id.tag_fragment_backBtn));
		waitFor(() -> (DOOR + "," + WINDOW + "," + MOTION).equals(cloud.lastParams("device/deviceSeq").get("deviceId")));
		click(menu.findViewById(R.id.tag_fragment_editBtn));
		// Moving position 0 to 2 turns DOOR, WINDOW, MOTION into WINDOW, MOTION, DOOR, which is
		// the order then expected in deviceSeq.
		list.moveItem(0, 2);
		click(menu.findViewById(R.id.tag_fragment_backBtn));
		waitFor(() -> (WINDOW + "," + MOTION + "," + DOOR).equals(cloud.lastParams("device/deviceSeq").get("deviceId")));

		// share the selected sensor
		click(menu.findViewById(R.id.tag_fragment_editBtn));
		click(row(list, 0, R.id.device_list_item_radioBtn));
		click(menu.findViewById(R.id.tag_fragment_device_shareBtn));
		AlertDialog ask = dialog(menu.getString(R.string.deviceList_share_title));
		((EditText) shadowOf(ask).getView()).setText(Home.BOB);
		click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
		// Only the email sent is checked, not which device was shared.
		waitFor(() -> Home.BOB.equals(cloud.lastParams("share/shareDevice").get("email")));

		// long press → delete
		waitFor(() -> list.getAdapter().getCount() == 3);
		// The delete dialog's title is formatted with the row's title, so the title is read before
		// the long press.
		String first = ((android.widget.TextView) row(list, 0, R.id.device_listitem_device_title)).getText().toString();
		row(list, 0, R.id.device_listitem_logo).performLongClick();
		click(dialog(menu.getString(R.string.deviceList_deleteDevice_title, first)).getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> list.getAdapter().getCount() == 2);

		// long press on a row, the list reloads without the other sensor, OK deletes the one pressed
		String pressed = ((android.widget.TextView) row(list, 1, R.id.device_listitem_device_title)).getText().toString();
		// getChildAt(1) is the on-screen row, so the long press goes through the list's own
		// listener rather than an adapter-built copy.
		list.getChildAt(1).performLongClick();
		AlertDialog ask2 = dialog(menu.getString(R.string.deviceList_deleteDevice_title, pressed));
		// Removing the other sensor while the dialog is open reloads the list. The pressed sensor
		// moves from position 1 to 0, and position 1 no longer exists. OK must still delete the
		// pressed one, leaving zero rows.
		DeviceManager.instance.removeDevice(((Device) list.getAdapter().getItem(0)).id);
		waitFor(() -> list.getAdapter().getCount() == 1);
		click(ask2.getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> list.getAdapter().getCount() == 0);

		// the drawer's device page over the list, then back: the list keeps one receiver
		long receivers = Home.receivers();
		Home.drawer(menu, R.id.device);
		menu.getFragmentManager().popBackStackImmediate();
		// Equal counts mean that returning from the back stack registered no extra receiver.
		assertEquals(receivers, Home.receivers());
	}
}
