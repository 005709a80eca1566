/*
 * Covers the socket manager fragment, opened from the home strip's socket title, against the
 * in-memory cloud. The tests exercise power toggling and pairing, reordering and multi-delete,
 * sharing, the receiver count after a back-stack return, deleting after a reload, and error cases.
 * Shared helpers open the manager and wait for a given row count, build row views through the
 * adapter, and drive the delete and share click sequences.
 */
package com.example.tyler.HomeLink.menu;

import static com.example.tyler.HomeLink.TestSupport.waitFor;
import static com.example.tyler.HomeLink.menu.Home.click;
import static com.example.tyler.HomeLink.menu.Home.dialog;
import static com.example.tyler.HomeLink.menu.Home.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.example.tyler.HomeLink.Activity.BeforePairActivity;
import com.example.tyler.HomeLink.Activity.MenuActivity;
import com.example.tyler.HomeLink.device.SocketManagerFragment;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hk.com.hundredpercent.HomeLink.R;
import stubs.cloud.CloudServer;

/** The socket manager (Socket_Title_Layout → SocketManagerFragment; issue 5, job 2). */
@RunWith(RobolectricTestRunner.class)
public class SocketManagerTest {
	/**
	 * Type code 11 (characters 5 and 6) gives the device sub-devices on the cloud server, and it
	 * shows as a third socket row.
	 */
	static final String KETTLE = "ABCDE1100000004";

	static DragSortListView open(MenuActivity menu, int rows) {
		// The strip must show one more entry than there are sockets. For example, 3 entries for
		// the two seeded sockets, or 1 for a user with none.
		HomeTest.strip(menu, rows + 1);
		click(menu.findViewById(R.id.Socket_Title_Layout));
		// Confirms the click replaced the container's content with the manager before the list is
		// looked up.
		assertTrue(menu.getFragmentManager().findFragmentById(R.id.container) instanceof SocketManagerFragment);
		DragSortListView list = menu.findViewById(R.id.tag_dslv);
		waitFor(() -> list.getAdapter().getCount() == rows);
		return list;
	}

	static View row(DragSortListView list, int position, int id) {
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	/** Share mode, those rows ticked, Share, that address typed and confirmed. */
	static void deleteFirstTwo(MenuActivity menu, DragSortListView list) {
		// Enters edit mode, ticks rows 0 and 1, presses delete and confirms. The dialog title is
		// formatted with "2 " plus the delete_devices string, matching the two ticks.
		click(menu.findViewById(R.id.tag_fragment_editBtn));
		click(row(list, 0, R.id.wpdevice_list_item_radioBtn));
		click(row(list, 1, R.id.wpdevice_list_item_radioBtn));
		click(menu.findViewById(R.id.tag_fragment_DeletBtn));
		click(dialog(menu.getString(R.string.deviceList_deleteDevice_title, "2 " + menu.getString(R.string.delete_devices)))
				.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	static void share(MenuActivity menu, DragSortListView list, String email, int... rows) {
		// The first press enters share mode; the second, after the ticks, opens the email dialog.
		click(menu.findViewById(R.id.tag_fragment_device_shareBtn));
		for (int position : rows)
			click(row(list, position, R.id.wpdevice_list_item_radioBtn));
		click(menu.findViewById(R.id.tag_fragment_device_shareBtn));
		AlertDialog ask = dialog(menu.getString(R.string.deviceList_share_title));
		((EditText) shadowOf(ask).getView()).setText(email);
		click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void powerToggleAndPairing() {
		CloudServer cloud = Home.seed();
		MenuActivity menu = Home.start();
		DragSortListView list = open(menu, 2);
		click(row(list, 0, R.id.wpdevice_localAlarm));
		// The control value is sent as hex and the server treats any nonzero value as on. Row 0 is
		// LAMP, so "01" switches it on.
		waitFor(() -> "01".equals(cloud.lastParams("device/setcontrol").get("control")));
		assertEquals(Home.LAMP, cloud.lastParams("device/setcontrol").get("deviceId"));
		waitFor(() -> shadowOf(((ImageView) row(list, 0, R.id.wpdevice_localAlarm)).getDrawable())
				.getCreatedFromResId() == R.drawable.power_on);

		click(menu.findViewById(R.id.tag_fragment_pairingBtn));
		assertNotNull(Home.started(menu, BeforePairActivity.class));

		// back to the home strip: one receiver for it again, not two
		click(menu.findViewById(R.id.tag_fragment_backBtn));
		HomeTest.strip(menu, 3);
		// Receivers are counted by the simple class name DeviceListReceiver; exactly one must
		// remain registered.
		assertEquals(1, shadowOf(menu.getApplication()).getRegisteredReceivers().stream()
				.filter(r -> r.broadcastReceiver.getClass().getSimpleName().equals("DeviceListReceiver")).count());
	}

	@Test
	public void editReorderThenDeleteSeveral() {
		CloudServer cloud = Home.seed();
		cloud.addDevice(Home.ann, KETTLE, "Kettle");
		MenuActivity menu = Home.start();
		DragSortListView list = open(menu, 3);

		click(menu.findViewById(R.id.tag_fragment_editBtn));
		// LAMP, FAN, KETTLE becomes FAN, KETTLE, LAMP when position 0 moves to 2.
		list.moveItem(0, 2);
		click(menu.findViewById(R.id.tag_fragment_backBtn));
		waitFor(() -> (Home.FAN + "," + KETTLE + "," + Home.LAMP).equals(cloud.lastParams("device/deviceSeq").get("deviceId")));

		// After the reorder, rows 0 and 1 are FAN and KETTLE, so LAMP is the device that must
		// survive.
		deleteFirstTwo(menu, list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// One unbind per ticked device, two in all.
		assertEquals(2, cloud.requests().stream().filter("device/deviceUnbind"::equals).count());
		assertEquals(Home.LAMP, cloud.deviceJson(Home.LAMP).optString("id"));
	}

	@Test
	public void shareSelectedSockets() {
		CloudServer cloud = Home.seed();
		MenuActivity menu = Home.start();
		DragSortListView list = open(menu, 2);
		// Ticks rows 0 and 1; a single shareDevice request must carry both ids, comma-joined in
		// list order.
		share(menu, list, Home.BOB, 0, 1);
		toast(menu.getString(R.string.deviceList_share_success));
		assertEquals(Home.LAMP + "," + Home.FAN, cloud.lastParams("share/shareDevice").get("deviceId"));
		assertEquals(1, cloud.requests().stream().filter("share/shareDevice"::equals).count());
	}

	@Test
	public void comingBackFromTheBackStackKeepsOneReceiver() {
		Home.seed();
		MenuActivity menu = Home.start();
		open(menu, 2);
		long receivers = Home.receivers();
		Home.drawer(menu, R.id.device); // the drawer's device page over the manager, then back
		menu.getFragmentManager().popBackStackImmediate();
		assertEquals(receivers, Home.receivers());
	}

	@Test
	public void longPressDeletesThePressedSocketAfterAReload() {
		Home.seed();
		MenuActivity menu = Home.start();
		DragSortListView list = open(menu, 2);
		// Row 1 is FAN, hence the dialog titled Fan. Removing LAMP while the dialog is open
		// reloads the list to one row, and OK must still delete FAN, leaving none.
		list.getChildAt(1).performLongClick();
		AlertDialog ask = dialog(menu.getString(R.string.deviceList_deleteDevice_title, "Fan"));
		DeviceManager.instance.removeDevice(Home.LAMP);
		waitFor(() -> list.getAdapter().getCount() == 1);
		click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void errorsInvalidEmailNoDevicesFailedUnbind() {
		CloudServer cloud = Home.seed();
		MenuActivity menu = Home.start();
		DragSortListView list = open(menu, 2);
		// an invalid address is refused
		share(menu, list, "not-an-address", 0);
		toast(menu.getString(R.string.login_email_error));
		// Back leaves share mode, because the delete helper begins with the edit button.
		click(menu.findViewById(R.id.tag_fragment_backBtn));

		// a rejected unbind stops the queue: the second device is not sent
		cloud.failNext("device/deviceUnbind");
		deleteFirstTwo(menu, list);
		waitFor(() -> cloud.requests().contains("device/deviceUnbind"));
		// Two seconds give a second unbind time to go out. The count staying at one, with both
		// rows still listed, shows it never does.
		Home.advance(2000);
		assertEquals(1, cloud.requests().stream().filter("device/deviceUnbind"::equals).count());
		assertEquals(2, list.getAdapter().getCount());

		// with no sockets, edit only says so
		Home.login(cloud.addUser("cy@example.com", "secret", "Cy", true), "cy@example.com", "");
		MenuActivity empty = Home.start();
		HomeTest.strip(empty, 1);
		click(empty.findViewById(R.id.Socket_Title_Layout));
		click(empty.findViewById(R.id.tag_fragment_editBtn));
		toast(empty.getString(R.string.deviceList_noDevice));
	}
}
