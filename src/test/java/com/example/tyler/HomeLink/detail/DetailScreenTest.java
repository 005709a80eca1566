/*
 * Tests DeviceDetailActivity's own controls against the cloud seeded by Detail. Each test runs
 * seed before and closeAll after. It opens one device, clicks through the header, dialogs, photo
 * chooser and power or sensor buttons, and checks the icons, toasts and screens that follow, along
 * with the parameters and device fields the cloud server recorded. Helpers drive the rename dialog
 * and the photo chain from chooser to album to crop screen. The last test starts the screen
 * directly to see it close when a socket has no sub-devices.
 */
package com.example.tyler.HomeLink.detail;

import static com.example.tyler.HomeLink.detail.Detail.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.tyler.HomeLink.Activity.DeviceDetailActivity;
import com.example.tyler.HomeLink.Activity.SocketPlotActivity;
import com.example.tyler.HomeLink.TestSupport;
import com.example.tyler.HomeLink.device.SetTempFragment;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.example.tyler.HomeLink.device2.OnOffStatus;
import com.example.tyler.HomeLink.device2.SocketDevice;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hk.com.hundredpercent.HomeLink.R;

/** DeviceDetailActivity itself: header and tabs, polling, rename, photo, socket power, sensor buttons (issue 6.1-6.5). */
@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest {
	@Before
	public void setUp() {
		seed();
	}

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void openShowsHeaderTabsAndPolls() {
		DeviceDetailActivity socket = open(SOCKET);
		assertEquals("Lamp", ((TextView) socket.findViewById(R.id.detail_name)).getText().toString());
		// The id line is "id : " plus the device id, then " ver." plus DeviceManager's version for
		// it.
		assertEquals("id : " + SOCKET + " ver." + DeviceManager.findDevice(SOCKET).version,
				((TextView) socket.findViewById(R.id.detail_id)).getText().toString());
		assertNotNull(((android.widget.ImageView) socket.findViewById(R.id.device_photo)).getDrawable());
		// A socket shows only the Timer tab; the first and third tabs are hidden.
		assertEquals(View.GONE, socket.findViewById(R.id.cursor_text1).getVisibility());
		assertEquals(socket.getString(R.string.Timer), ((TextView) socket.findViewById(R.id.cursor_text2)).getText().toString());
		assertEquals(View.GONE, socket.findViewById(R.id.cursor_text3).getVisibility());
		closeAll();

		DeviceDetailActivity thermo = open(THERMO);
		for (int tab : new int[] {R.id.cursor_text1, R.id.cursor_text2, R.id.cursor_text3, R.id.cursor_text4})
			assertEquals(View.VISIBLE, thermo.findViewById(tab).getVisibility());
		thermo.findViewById(R.id.cursor_text3).performClick();
		advance(400);
		android.support.v4.view.ViewPager pager = thermo.findViewById(R.id.device_detail_pager);
		// The third tab is pager item 2.
		assertEquals(2, pager.getCurrentItem());
		assertTrue(thermo.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SetTempFragment && f.getView() != null));
		// The tab cursor is animated to the new tab.
		assertNotNull(thermo.findViewById(R.id.cursor).getAnimation());

		// every 7 s the device is read again
		int polls = count("device/getDeviceDetails");
		advance(7000);
		// Polled because the poll's request is answered off the main thread.
		TestSupport.waitFor(() -> count("device/getDeviceDetails") > polls);

		// offline: the no-network dialog
		ConnectivityManager cm = (ConnectivityManager) thermo.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the screen counts as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		advance(7000);
		// On the next 7 s poll a ProgressDialog must be showing.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void renameSendsTitleOrRefuses() {
		DeviceDetailActivity a = open(SOCKET);
		TextView name = a.findViewById(R.id.detail_name);
		// Both an empty title and a 21-character title are refused. The single deviceCmd counted
		// further on shows that neither was sent.
		rename(a, "");
		rename(a, "123456789012345678901");
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// The error title is filled in with the 20-character limit.
		assertEquals(String.format(a.getString(R.string.deviceDetail_changeTitle_error), 20), shadowOf(error).getTitle().toString());
		rename(a, "Desk lamp");
		TestSupport.waitFor(() -> name.getText().toString().equals("Desk lamp"));
		assertEquals(1, count("device/deviceCmd"));
		assertEquals("TITLE", cloud.lastParams("device/deviceCmd").get("cmd"));
		// The cloud server's copy of the device now holds the new title.
		assertEquals("Desk lamp", cloud.deviceJson(SOCKET).optString("title"));
	}

	static void rename(DeviceDetailActivity a, String title) {
		a.findViewById(R.id.detail_name).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.rename_title)).setText(title);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 10 ms lets the dialog's posted work run.
		advance(10);
	}

	@Test
	public void photoIsCroppedAndUploaded() throws Exception {
		DeviceDetailActivity a = open(SOCKET);
		// Reading the picked file needs storage permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		File picked = new File(a.getCacheDir(), "album.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			// A 400 by 300 PNG serves as the album picture.
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Uri photo = Uri.fromFile(picked);

		choosePhoto(a, photo);
		TestSupport.waitFor(() -> count("user/picUpload") == 1 && DeviceManager.findDevice(SOCKET).picture != null);
		// After the crop, the stored picture is 200 pixels wide.
		assertEquals(200, DeviceManager.findDevice(SOCKET).picture.getWidth());
		// The cloud keeps a picture URL that starts with pic/ and the device id.
		assertTrue(cloud.deviceJson(SOCKET).optString("picUrl").startsWith("pic/" + SOCKET));

		// a refused upload
		cloud.failNext("user/picUpload");
		choosePhoto(a, photo);
		// A refused upload shows this literal toast.
		TestSupport.waitFor(() -> "Fail to upload image, please try again.".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Photo tap, the album's answer to the chooser, then the crop screen's "Crop". */
	static void choosePhoto(DeviceDetailActivity a, Uri photo) {
		a.findViewById(R.id.device_photo).performClick();
		ShadowActivity shadow = shadowOf(a);
		ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
		// A tap on the photo opens a chooser and waits for its result.
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// The album answers with a GET_CONTENT intent carrying the file's Uri.
		shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent(Intent.ACTION_GET_CONTENT).setData(photo));
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		// The crop screen is built from the very intent the detail screen started.
		ActivityController<CropImageActivity> cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup();
		// its "Crop" button
		((android.view.ViewGroup) ((android.view.ViewGroup) cropper.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
		ShadowActivity cropShadow = shadowOf(cropper.get());
		// The crop screen's result is handed back to the detail screen, which then uploads.
		shadow.receiveResult(crop.intent, cropShadow.getResultCode(), cropShadow.getResultIntent());
	}

	@Test
	public void socketPowerAndChart() {
		DeviceDetailActivity a = open(SOCKET);
		View power = a.findViewById(R.id.button_top);
		// The socket starts switched off.
		assertEquals(R.drawable.power_off, icon(power));
		power.performClick();
		TestSupport.waitFor(() -> icon(power) == R.drawable.power_on);
		// Power on is sent as control "01" on sub-device "00".
		assertEquals("01", cloud.lastParams("device/setcontrol").get("control"));
		assertEquals("00", cloud.lastParams("device/setcontrol").get("subId"));

		cloud.failNext("device/setcontrol");
		power.performClick();
		// A refused switch brings the setFail toast.
		TestSupport.waitFor(() -> a.getString(R.string.setFail).equals(ShadowToast.getTextOfLatestToast()));

		a.findViewById(R.id.button_bottom).performClick();
		// The bottom button opens the power chart for the same device id.
		Intent plot = shadowOf(a).getNextStartedActivity();
		assertEquals(SocketPlotActivity.class.getName(), plot.getComponent().getClassName());
		assertEquals(SOCKET, plot.getStringExtra("DEVICEID"));
	}

	@Test
	public void sensorStatusAndSensitivity() {
		DeviceDetailActivity a = open(MOTION);
		View status = a.findViewById(R.id.button_top), level = a.findViewById(R.id.button_bottom);
		// The motion sensor starts enabled.
		assertEquals(R.drawable.list_04_on_white, icon(status));
		status.performClick();
		// Polled because the status changes only after the cloud replies.
		TestSupport.waitFor(() -> DeviceManager.findDevice(MOTION).status == OnOffStatus.DEVICE_STATUS_Disable);
		assertEquals(R.drawable.list_04_off_white, icon(status));
		assertEquals("disable", cloud.deviceJson(MOTION).optString("status"));

		// Sensitivity starts at high, and one click steps it to medium.
		assertEquals(R.drawable.button_sense_hi, icon(level));
		level.performClick();
		TestSupport.waitFor(() -> icon(level) == R.drawable.button_sense_mid);
		assertEquals("S", cloud.lastParams("device/commandCodeValueUpdate").get("key"));
		// The new level is sent under key "S" with value "01".
		assertEquals("01", cloud.lastParams("device/commandCodeValueUpdate").get("value"));

		// no reply at all is a failure too
		ShadowToast.reset();
		cloud.dropNext("device/commandCodeValueUpdate");
		level.performClick();
		TestSupport.waitFor(() -> a.getString(R.string.setFail).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void socketWithoutSubDevicesCloses() {
		((SocketDevice) DeviceManager.findDevice(SOCKET)).subDevices.clear();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceDetailActivity.class).putExtra("DEVICEID", SOCKET);
		// With its sub-devices cleared, the socket screen finishes during setup.
		assertTrue(Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup().get().isFinishing());
	}
}
