/*
 * Walks the pairing flow from the pre-pair screen through the id and Wi-Fi credentials page to the
 * success or failure screen. It uses a Robolectric main looper whose clock the tests advance by
 * hand. setUp seeds a logged-in user, a saved Wi-Fi name and password, and a connected Wi-Fi whose
 * address is 127.0.0.1. One test launches an external python3 device script that listens for the
 * broadcast and prints each field it hears. The others seed the device directly in the cloud
 * server to steer what the 30-second polls find. Network state, toasts, dialogs and started
 * activities are read through Robolectric shadows.
 */
package com.example.tyler.HomeLink.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.example.tyler.HomeLink.TestSupport;
import com.example.tyler.HomeLink.device2.AppConfig;
import com.example.tyler.HomeLink.prefs.Prefs;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import hk.com.hundredpercent.HomeLink.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.cloud.CloudServer;

/** Pairing a new device: BeforePair, PairActivity with the device stand-in, PairSuccess, PairFail. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
	/**
	 * A device id the pairing page accepts; its first five characters reappear in the device's
	 * account line.
	 */
	static final String ID = "A000A1100000042";
	Application app = RuntimeEnvironment.getApplication();
	CloudServer cloud;
	String user;
	ActivityController<PairActivity> pairing;

	@Before
	public void setUp() throws Exception {
		cloud = TestSupport.cloud();
		user = cloud.addUser("pair@example.com", "pw", "Pat", true);
		// The user id doubles as the session token, which the device later reports back as its
		// user token.
		AppConfig.sessionToken = user;
		Prefs.putString(app, "USERID", user);
		Prefs.putString(app, "WIFINAME", "HomeNet");
		Prefs.putString(app, "WIFIPASS", "secret-pw");
		wifi(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
	}

	void wifi(boolean on) {
		// Installs a Wi-Fi NetworkInfo that is either fully connected or fully disconnected, both
		// in detailed and plain state.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	BeforePairActivity before() {
		return Robolectric.buildActivity(BeforePairActivity.class).setup().get();
	}

	/** From BeforePair's button to PairActivity's id page. */
	PairActivity pairActivity() {
		BeforePairActivity before = before();
		before.findViewById(R.id.Pair_button).performClick();
		Intent next = shadowOf(before).getNextStartedActivity();
		// The controller is kept so a test can later drive the activity through pause, stop and
		// destroy.
		pairing = Robolectric.buildActivity(PairActivity.class, next).setup();
		return pairing.get();
	}

	PairActivity typeId(String id) {
		PairActivity pair = pairActivity();
		((EditText) pair.findViewById(R.id.PAIR_ID)).setText(id);
		pair.findViewById(R.id.pair_page_nextBtn).performClick();
		return pair;
	}

	/** Starts the broadcast, once it is sure to stay on this machine. */
	static void startPairing(PairActivity pair) throws Exception {
		// Asks the host's routing table where a 239.x.x.x multicast address goes, reading the
		// first output line; the test stops unless it leaves through lo, keeping pairing packets
		// on this machine.
		Process route = new ProcessBuilder("ip", "route", "get", "239.1.2.3").start();
		String how = new BufferedReader(new InputStreamReader(route.getInputStream())).readLine();
		assertTrue("239.0.0.0/8 must be routed to lo: " + how, how != null && how.contains("dev lo"));
		pair.findViewById(R.id.pairing_Btn).performClick();
	}

	void idle(long ms) {
		// Advances the paused main looper's clock by ms milliseconds and runs every task that
		// falls due, so 30-second polls and timeouts take no real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	int count(String path) {
		return TestSupport.count(cloud, path);
	}

	@Test
	public void beforePairNeedsWifiAndShowsOffline() {
		// With Wi-Fi down, the button only toasts the network error and starts nothing.
		wifi(false);
		BeforePairActivity before = before();
		before.findViewById(R.id.Pair_button).performClick();
		assertNull(shadowOf(before).getNextStartedActivity());
		assertEquals(app.getString(R.string.network_error_body), ShadowToast.getTextOfLatestToast());
		wifi(true);
		before.findViewById(R.id.Pair_button).performClick();
		assertEquals(PairActivity.class.getName(), shadowOf(before).getNextStartedActivity().getComponent().getClassName());

		// Losing the active network afterwards shows a dialog by 7 s of looper time, and the back
		// button still closes the screen.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		idle(7000);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		before.findViewById(R.id.pair_page1_backBtn).performClick();
		assertTrue(before.isFinishing());
	}

	@Test
	public void typedIdOpensCredentialsPageWrongIdIsRefused() {
		// A rejected id keeps the credentials page hidden.
		PairActivity pair = typeId("A000B1100000042");
		assertEquals("Wrong device ID", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, pair.findViewById(R.id.start_pair_page).getVisibility());

		pair = typeId(ID);
		assertEquals(View.VISIBLE, pair.findViewById(R.id.start_pair_page).getVisibility());
		assertEquals(View.GONE, pair.findViewById(R.id.pair_Layout2).getVisibility());
		ImageView instruction = pair.findViewById(R.id.pairing_instruction_image);
		// This id gets the wp05 instruction picture, and the SSID and password fields are filled
		// from the saved WIFINAME and WIFIPASS.
		assertEquals(R.drawable.pair_instruction_wp05, shadowOf(instruction.getDrawable()).getCreatedFromResId());
		assertEquals("HomeNet", ((TextView) pair.findViewById(R.id.PAIR_SSID)).getText().toString());
		assertEquals("secret-pw", ((TextView) pair.findViewById(R.id.PAIR_PW)).getText().toString());
		CheckBox hide = pair.findViewById(R.id.pair_checkbox);
		// Flipping the hide box is saved at once under HIDE_WIFI, whichever state it started in.
		hide.setChecked(!hide.isChecked());
		assertEquals(hide.isChecked(), Prefs.getBooleanOrFalse(app, "HIDE_WIFI"));

		// Wi-Fi lost while pairing closes the screen
		wifi(false);
		// The state-change broadcast is what the screen reacts to; idle(0) runs its handling
		// before the checks.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		idle(0);
		assertEquals(app.getString(R.string.smartPair_noWifi), ShadowToast.getTextOfLatestToast());
		assertTrue(pair.isFinishing());
	}

	@Test
	public void scannedQrCodeIsCheckedLikeATypedId() {
		PairActivity pair = pairActivity();
		DecoratedBarcodeView scanner = pair.findViewById(R.id.compoundBarcodeView);
		for (String text : new String[] {"https://example.com/x", ID}) {
			// Each pass opens the scanner and feeds a decoded QR result straight into the callback
			// the screen registered, read from the barcode view's private callback field.
			pair.findViewById(R.id.barcode_imageView).performClick();
			assertEquals(View.VISIBLE, scanner.getVisibility());
			BarcodeCallback registered = ReflectionHelpers.getField(scanner.getBarcodeView(), "callback");
			registered.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
		}
		// The URL is refused with a toast. The valid id raises no newer toast, fills the id field
		// and opens the credentials page as a typed id would.
		assertEquals("Wrong QR Code", ShadowToast.getTextOfLatestToast());
		assertEquals(ID, ((EditText) pair.findViewById(R.id.PAIR_ID)).getText().toString());
		assertEquals(View.VISIBLE, pair.findViewById(R.id.start_pair_page).getVisibility());
	}

	@Test
	public void pairingWithTheDeviceStandInOpensPairSuccess() throws Exception {
		// The device script is started with the id and 60. The test waits for its listening line,
		// and once the script has stopped, its remaining output is read for the fields it heard.
		Process device = new ProcessBuilder("python3", "stubs/device/device.py", ID, "60").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()));
		try {
			assertTrue(out.readLine().startsWith("listening"));
			PairActivity pair = typeId(ID);
			startPairing(pair);
			// broadcast (one address every 5 ms on the main looper) until the device has bound itself
			int spent = 0;
			// Each round advances 50 ms of looper time and sleeps 20 ms of real time so the
			// external process can receive packets; spent caps looper time at 20 s and records how
			// much passed.
			for (; spent < 20000 && device.isAlive(); spent += 50) {
				idle(50);
				Thread.sleep(20);
			}
			assertTrue(device.waitFor(10, TimeUnit.SECONDS));
			List<String> heard = new ArrayList<>();
			for (String line; (line = out.readLine()) != null; )
				heard.add(line);
			// The device must have heard the SSID, the password, the phone address, the first five
			// id characters as account and the user id as token.
			assertTrue(heard.toString(), heard.containsAll(List.of("81 ssid=HomeNet", "82 password=secret-pw",
					"83 phone ip=7F.00.00.01", "86 account=A000A", "93 user token=" + user)));
			// No poll has run yet: polls start 30 s after pairing began, and spent stays under 20
			// s.
			assertEquals(0, count("user/isPairing"));
			ProgressBar card = pair.findViewById(R.id.progressBar);
			assertTrue(card.getProgress() > 0);

			// Tops looper time up to 30 s since the start: if the device exited at spent = 4000,
			// this idles 26000 ms more.
			idle(30000 - spent);  // the first poll, 30 s after the start
			TestSupport.waitFor(() -> shadowOf(pair).peekNextStartedActivity() != null);
			Intent success = shadowOf(pair).getNextStartedActivity();
			assertEquals(PairSuccessActivity.class.getName(), success.getComponent().getClassName());
			assertEquals(ID, success.getStringExtra("DEVICEID"));
			// By the time PairSuccess opens, a timezone update has gone out through
			// device/commandCodeValueUpdate.
			assertEquals("timezone", cloud.lastParams("device/commandCodeValueUpdate").get("key"));
			assertEquals(app.getString(R.string.smartPair_sccess), ShadowToast.getTextOfLatestToast());
			// Success closes both the pairing screen and the BeforePair screen found through its
			// static getInstance, and fills the progress bar to 120.
			assertTrue(pair.isFinishing() && BeforePairActivity.getInstance().isFinishing());
			assertEquals(120, card.getProgress());
		} finally {
			// The device process is killed even when an assertion fails, so it never outlives the
			// test.
			device.destroy();
		}
	}

	@Test
	public void noDeviceAfter120sFailsAndCancelStopsSending() throws Exception {
		PairActivity pair = typeId(ID);
		startPairing(pair);
		// With no device in the cloud, the polls at 30, 60 and 90 s each make one user/isPairing
		// request and open nothing.
		for (int poll = 1; poll <= 3; poll++) {
			idle(30000);
			int n = poll;
			TestSupport.waitFor(() -> count("user/isPairing") == n);
		}
		assertNull(shadowOf(pair).peekNextStartedActivity());
		// The fourth 30 s step reaches 120 s: the screen toasts a timeout, stops its sender and
		// opens PairFail.
		idle(30000);
		TestSupport.waitFor(() -> shadowOf(pair).peekNextStartedActivity() != null);
		assertEquals("Time out, please try again", ShadowToast.getTextOfLatestToast());
		assertFalse(pair.pairingTask.sender.active);
		Intent fail = shadowOf(pair).getNextStartedActivity();
		assertEquals(PairFailActivity.class.getName(), fail.getComponent().getClassName());
		Activity failed = Robolectric.buildActivity(PairFailActivity.class, fail).setup().get();
		failed.findViewById(R.id.pair_fail_OK).performClick();
		assertTrue(failed.isFinishing());

		// A second screen checks cancelling: the sender is active right after start, and cancel
		// stops it, finishes the screen and takes the captured timeout runnable off AQuery's
		// handler.
		PairActivity cancelled = typeId(ID);
		startPairing(cancelled);
		assertTrue(cancelled.pairingTask.sender.active);
		Runnable timeout = cancelled.timeoutThread;
		cancelled.findViewById(R.id.pair_btnCancel).performClick();
		assertFalse(cancelled.pairingTask.sender.active);
		assertTrue(cancelled.isFinishing());
		assertFalse(AQUtility.getHandler().hasCallbacks(timeout));
	}

	@Test
	public void lostTimezoneReplyIsSentAgainAndSuccessStopsThePolls() throws Exception {
		cloud.addDevice(user, ID, "Socket 42");  // the device has bound itself
		// The reply to the first timezone update is lost, so the screen must send it again on its
		// next poll rather than fail.
		cloud.dropNext("device/commandCodeValueUpdate");
		List<Throwable> thrown = new ArrayList<>();
		AQUtility.setExceptionHandler((thread, e) -> thrown.add(e));  // AQuery reports what its callbacks throw
		PairActivity pair = typeId(ID);
		startPairing(pair);
		idle(30000);  // the first poll finds the device; the timezone reply is lost
		TestSupport.waitFor(() -> count("device/commandCodeValueUpdate") == 1);
		idle(30000);  // the second poll sends it again
		TestSupport.waitFor(() -> shadowOf(pair).peekNextStartedActivity() != null);
		assertEquals(PairSuccessActivity.class.getName(), shadowOf(pair).getNextStartedActivity().getComponent().getClassName());
		AQUtility.setExceptionHandler(null);
		// Neither the lost reply nor the resend may throw inside an AQuery callback.
		assertEquals(List.of(), thrown);
		// Destroying the activity must remove its pending timeout runnable from AQuery's handler.
		pairing.pause().stop().destroy();
		assertFalse(AQUtility.getHandler().hasCallbacks(pair.timeoutThread));
	}

	@Test
	public void pairSuccessNamesTheDevice() throws Exception {
		BeforePairActivity before = before();
		cloud.addDevice(user, "A000A2100000043", "Lamp 43");
		Intent intent = new Intent(app, PairSuccessActivity.class).putExtra("DEVICEID", "A000A2100000043");
		PairSuccessActivity done = Robolectric.buildActivity(PairSuccessActivity.class, intent).setup().get();
		EditText name = done.findViewById(R.id.pair_success_editText);
		// The title field is filled from the cloud's device details, which load asynchronously.
		TestSupport.waitFor(() -> name.getText().toString().equals("Lamp 43"));

		// The text is 21 characters, one over the 20 allowed, so saving is refused with the
		// formatted length error.
		name.setText("A name of twenty-one!");
		done.findViewById(R.id.pair_success_nextBtn).performClick();
		assertEquals(String.format(app.getString(R.string.deviceDetail_changeTitle_error), 20), ShadowToast.getTextOfLatestToast());
		// The line break is stripped before saving, so the cloud title becomes Readinglamp.
		name.setText("Reading\nlamp");
		done.findViewById(R.id.pair_success_nextBtn).performClick();
		TestSupport.waitFor(() -> "Pair Finish.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Readinglamp", cloud.deviceJson("A000A2100000043").getString("title"));
		// Finishing the name also closes the BeforePair screen opened at the start of the test.
		assertTrue(done.isFinishing() && before.isFinishing());
	}

	@Test
	public void pairSuccessFetchesALostTitleAgainAndGivesUpOnFailures() {
		cloud.addDevice(user, "A000A2100000043", "Lamp 43");
		// One getDeviceDetails reply is dropped; the screen asks again, still shows the title and
		// closes its progress dialog.
		cloud.dropNext("device/getDeviceDetails");
		Intent intent = new Intent(app, PairSuccessActivity.class).putExtra("DEVICEID", "A000A2100000043");
		PairSuccessActivity done = Robolectric.buildActivity(PairSuccessActivity.class, intent).setup().get();
		EditText name = done.findViewById(R.id.pair_success_editText);
		TestSupport.waitFor(() -> name.getText().toString().equals("Lamp 43"));
		assertFalse(done.progressDialog.isShowing());

		// a device the cloud answers only failures for: three retries, then the screen is free
		int asked = count("device/getDeviceDetails");
		intent.putExtra("DEVICEID", "A000A2100000045");
		PairSuccessActivity failed = Robolectric.buildActivity(PairSuccessActivity.class, intent).setup().get();
		TestSupport.waitFor(() -> !failed.progressDialog.isShowing());
		// For a device the cloud does not hold, the count rises by four: the first request plus
		// three retries before the progress dialog closes.
		assertEquals(asked + 4, count("device/getDeviceDetails"));
	}

	@Test
	public void pairSuccessPhotoIsCroppedAndUploaded() throws Exception {
		// The photo flow runs with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		cloud.addDevice(user, "A000A0400000044", "Door 44");
		Intent intent = new Intent(app, PairSuccessActivity.class).putExtra("DEVICEID", "A000A0400000044");
		PairSuccessActivity done = Robolectric.buildActivity(PairSuccessActivity.class, intent).setup().get();
		done.findViewById(R.id.pair_success_photoBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);  // album
		Intent pick = shadowOf(done).getNextStartedActivityForResult().intent;
		File picture = new File(app.getCacheDir(), "picked.png");
		try (FileOutputStream png = new FileOutputStream(picture)) {
			// Writes a 300 by 300 PNG as the picked picture; the pick result hands its file URI
			// back to the screen, which then asks for a crop.
			Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		shadowOf(done).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = shadowOf(done).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// the crop writes its square where the picker asked
		Files.copy(picture.toPath(), done.photoPicker.photoFile.toPath());
		// Returning the crop result with the file in place starts the upload to user/picUpload and
		// shows the photo.
		shadowOf(done).receiveResult(crop, Activity.RESULT_OK, new Intent());
		TestSupport.waitFor(() -> cloud.requests().contains("user/picUpload"));
		assertEquals(View.VISIBLE, done.findViewById(R.id.pair_success_photoImage).getVisibility());
		// The device's picUrl must become a path starting with pic/ and the device id; an error
		// while reading it counts as not yet.
		TestSupport.waitFor(() -> {
			try {
				return cloud.deviceJson("A000A0400000044").getString("picUrl").startsWith("pic/A000A0400000044");
			} catch (Exception e) {
				return false;
			}
		});
	}
}
