/*
 * Drives LightSeekerActivity under Robolectric against a CloudServer seeded with one colour light
 * and one white light, and checks the screen's labels, power switching, brightness and colour
 * commands, renaming and the timer list. seed refreshes DeviceManager from the cloud before each
 * test so the activity opens on a loaded model, and open starts the activity for a device and
 * sub-device 00. Commands are checked as the hex value of the last commandCodeValueUpdate in the
 * cloud's request log. Answers arrive asynchronously, so the assertions wait with
 * TestSupport.waitFor.
 */
package com.example.tyler.HomeLink.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.tyler.HomeLink.Activity.LightSeekerActivity;
import com.example.tyler.HomeLink.Layout_Tools.SeekArc;
import com.example.tyler.HomeLink.TestSupport;
import com.example.tyler.HomeLink.device.TimerFragment;
import com.example.tyler.HomeLink.device2.AppConfig;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.example.tyler.HomeLink.device2.LightDevice;

import hk.com.hundredpercent.HomeLink.R;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.cloud.CloudServer;

/** The light screen (issue 7, jobs 1-6) against the cloud stand-in: type 22 is the colour light, 21 the white one. */
@RunWith(RobolectricTestRunner.class)
public class LightSeekerActivityTest {
	static final String COLOR = "LIGHT2200000001", WHITE = "LIGHT2100000002";
	CloudServer cloud;
	ActivityController<LightSeekerActivity> controller;
	LightSeekerActivity activity;

	@Before
	public void seed() {
		cloud = TestSupport.cloud();
		AppConfig.sessionToken = cloud.addUser("light@example.com", "secret", "Lee", true);
		cloud.addDevice(AppConfig.sessionToken, COLOR, "Lamp");
		cloud.addDevice(AppConfig.sessionToken, WHITE, "Hall");
		DeviceManager manager = DeviceManager.getInstance(RuntimeEnvironment.getApplication());
		DeviceManager.devices.clear(); // as after a fresh start
		manager.refreshDeviceList();
		// WHITE is added last, so its presence shows the refreshed list has arrived.
		TestSupport.waitFor(() -> DeviceManager.findDevice(WHITE) != null);
	}

	void open(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LightSeekerActivity.class)
				.putExtra("DEVICEID", id).putExtra("SubID", "00");
		// setup runs create, start and resume; the 100 ms idle then runs the work the activity
		// posted to the main looper.
		controller = Robolectric.buildActivity(LightSeekerActivity.class, intent).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	int icon() {
		// Returns the drawable resource the power button's image was created from, so tests can
		// compare it with R.drawable ids.
		return shadowOf(((ImageView) activity.findViewById(R.id.light_powerBtn)).getDrawable()).getCreatedFromResId();
	}

	/** The value of the last posted command once the n-th commandCodeValueUpdate has gone out. */
	String command(int n) {
		// The count must equal n exactly, so one request more than n would keep this wait from
		// ever succeeding.
		TestSupport.waitFor(() -> cloud.requests().stream().filter("device/commandCodeValueUpdate"::equals).count() == n);
		Map<String, String> p = cloud.lastParams("device/commandCodeValueUpdate");
		assertEquals("N", p.get("key"));
		return p.get("value");
	}

	/** A touch down and up on the arc at 3 o'clock, a quarter of the way round from 12. */
	void tapArcAtThreeOClock() {
		SeekArc arc = activity.findViewById(R.id.SeekArc);
		// x sits two pixels inside the right padding and y at the middle of the padded height,
		// which is the arc's 3 o'clock point.
		float x = arc.getWidth() - arc.getPaddingRight() - 2, y = arc.getPaddingTop() + (arc.getHeight() - arc.getPaddingTop() - arc.getPaddingBottom()) / 2f;
		long t = SystemClock.uptimeMillis();
		// Down and up 50 ms apart at one spot make a tap with no drag.
		arc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		arc.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void opensWithNameIdPowerIconAndArcKind() {
		open(COLOR);
		assertEquals("Lamp", ((TextView) activity.findViewById(R.id.light_name)).getText().toString());
		assertEquals("Id : " + COLOR, ((TextView) activity.findViewById(R.id.light_id)).getText().toString());
		assertEquals(R.drawable.wl_off, icon());
		// light_btn1 is the full-white preset, which is shown only for the colour light.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.light_btn1).getVisibility());

		open(WHITE);
		assertEquals(View.GONE, activity.findViewById(R.id.light_btn1).getVisibility());
	}

	@Test
	public void powerSwitchesTheLightAndAFailedCallKeepsTheIcon() throws Exception {
		open(COLOR);
		activity.findViewById(R.id.light_powerBtn).performClick();
		TestSupport.waitFor(() -> icon() == R.drawable.wl_on);
		// Control 01 switches the light on, and the cloud's stored L for sub-device 00 shows the
		// change landed.
		assertEquals("01", cloud.lastParams("device/setcontrol").get("control"));
		assertEquals("00", cloud.lastParams("device/setcontrol").get("subId"));
		assertEquals(1, cloud.deviceJson(COLOR).getJSONObject("subDevicesFeverData").getJSONObject("00").getInt("L"));

		// failNext fails only the next setcontrol, so the icon must stay on even though the second
		// click sent 00.
		cloud.failNext("device/setcontrol");
		activity.findViewById(R.id.light_powerBtn).performClick();
		TestSupport.waitFor(() -> cloud.requests().stream().filter("device/setcontrol"::equals).count() == 2);
		long end = System.currentTimeMillis() + 500; // the failed answer lands on the main looper
		TestSupport.waitFor(() -> System.currentTimeMillis() > end);
		assertEquals("00", cloud.lastParams("device/setcontrol").get("control"));
		assertEquals(R.drawable.wl_on, icon());
	}

	@Test
	public void brightnessIsSentOnRelease() {
		open(COLOR);
		SeekBar bar = activity.findViewById(R.id.seekbar);
		// setProgress alone sends nothing; the command goes out when onStopTrackingTouch runs,
		// called here directly as a release would call it.
		bar.setProgress(5000);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		// 5000 is 0x1388, which fills the brightness field while the other fields stay FFFF.
		assertEquals("02FFFFFFFFFFFF1388FFFF", command(1));
	}

	@Test
	public void colourWheelTapsThenFullWhitePreset() {
		open(COLOR);
		// p = 384 of 1535: red 127, green 255, blue 0; the first tap also carries level 11111 and white 0
		tapArcAtThreeOClock();
		// Each colour channel is scaled from 0-255 to 0-22222, so red 127 gives 127*22222/255 =
		// 11067 = 0x2B3B, green 255 gives 0x56CE and blue 0 gives 0000; 0x2B67 is the level 11111.
		assertEquals("02" + "2B3B" + "56CE" + "0000" + "2B67" + "0000", command(1));
		tapArcAtThreeOClock();
		// The second tap repeats the colour but sends FFFFFFFF for level and white, so only the
		// first tap carries them.
		assertEquals("02" + "2B3B" + "56CE" + "0000" + "FFFFFFFF", command(2));
		activity.findViewById(R.id.light_btn1).performClick();
		// The preset zeroes the three colours, keeps level 0x2B67 and sets white to 0x56CE, which
		// is 22222.
		assertEquals("02000000000000" + "2B67" + "56CE", command(3));
	}

	@Test
	public void everyWhiteArcTapSendsTheWhiteLevel() {
		open(WHITE);
		// p = 5556 of 22222 on the white arc
		tapArcAtThreeOClock();
		// 5556 is 0x15B4; unlike the colour arc, the white arc sends the level with every tap, so
		// both commands are identical.
		assertEquals("02000000000000" + "2B67" + "15B4", command(1));
		tapArcAtThreeOClock();
		assertEquals("02000000000000" + "2B67" + "15B4", command(2));
	}

	@Test
	public void renameShowsTheNewName() throws Exception {
		open(COLOR);
		activity.findViewById(R.id.light_name).performClick();
		// The rename dialog is the latest AlertDialog, and its rename_title field takes the new
		// name.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.rename_title)).setText("Desk lamp");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> ((TextView) activity.findViewById(R.id.light_name)).getText().toString().equals("Desk lamp"));
		// Beyond the label, the request must be a deviceCmd with cmd TITLE and the cloud must
		// store the new title.
		assertEquals("TITLE", cloud.lastParams("device/deviceCmd").get("cmd"));
		assertEquals("Desk lamp", cloud.deviceJson(COLOR).getString("title"));
	}

	@Test
	public void timersListSaveEditorAndBack() {
		open(COLOR);
		activity.findViewById(R.id.light_btn2).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.light_scheduler).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.light_seeker_main).getVisibility());
		ListView list = activity.findViewById(R.id.timer_listView);
		// The four rows are the default timers of a light with no sub-device data.
		assertEquals(4, list.getAdapter().getCount());

		list.getChildAt(0).findViewById(R.id.btnSwitch).performClick();
		TestSupport.waitFor(() -> cloud.requests().contains("device/settimers"));
		// Switching on the first row sets 0x80 in its flag byte, changing 00 to 80, and saves all
		// four timers as one comma-separated settimers value.
		assertEquals("0080FFFFFFFF,0100FFFFFFFF,0200FFFFFFFF,0300FFFFFFFF", cloud.lastParams("device/settimers").get("timers"));

		// the first row's view, recycled for the second timer as the list scrolls
		list.getAdapter().getView(1, list.getChildAt(0), list).findViewById(R.id.lblDetail).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.device_detail_background) instanceof TimerFragment);
		// SubID 1 is the second timer's index, so the recycled view's click follows its new
		// position, not the row it was first drawn for.
		assertEquals("1", activity.getFragmentManager().findFragmentById(R.id.device_detail_background).getArguments().getString("SubID"));
		assertTrue(activity.findViewById(R.id.time_picker).isShown());
		activity.findViewById(R.id.button_cancel).performClick();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.device_detail_background) == null);

		// Back first closes the scheduler and returns to the main panel instead of finishing the
		// activity.
		activity.onBackPressed();
		assertEquals(View.GONE, activity.findViewById(R.id.light_scheduler).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.light_seeker_main).getVisibility());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void timerListKeepsRedrawingAfterTheScreenComesBack() {
		open(COLOR);
		activity.findViewById(R.id.light_btn2).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// A full pause-to-resume cycle stops and restarts the activity, so the list's redraw has
		// to carry on after onStop.
		controller.pause().stop().restart().start().resume();
		// a timer switched on in the model shows within the list's one-second redraw
		((LightDevice) DeviceManager.findDevice(COLOR)).subDevices.get(0).timers.get(0).flags = (byte) 0x81;
		// 1100 ms on Robolectric's main-looper clock covers one full one-second redraw tick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		ListView list = activity.findViewById(R.id.timer_listView);
		assertEquals(R.drawable.timer_on, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.btnSwitch)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void timerListGreysOutWhenTheDeviceClockCannotBeRead() {
		open(COLOR);
		// Failing the device-details call, which is made when the timer list opens, leaves the
		// list disabled and drawn at 0.3 alpha.
		cloud.failNext("device/getDeviceDetails");
		activity.findViewById(R.id.light_btn2).performClick();
		TestSupport.waitFor(() -> activity.findViewById(R.id.timer_listView) != null && !activity.findViewById(R.id.timer_listView).isEnabled());
		ListView list = activity.findViewById(R.id.timer_listView);
		assertEquals(0.3f, list.getAlpha(), 0.01f);
	}
}
