/*
 * Tests the pages inside DeviceDetailActivity against the cloud seeded by Detail. Each test runs
 * seed first and closeAll after, opens one device, and drives its views by clicks, taps and
 * advanced looper time. It then checks what the screen shows and the parameters the cloud server
 * last received. Helpers read list rows from the adapter, open the timer editor fragment over a
 * row, find a pager page's view by fragment type, and save temperature thresholds by dragging an
 * arc thumb.
 */
package com.example.tyler.HomeLink.detail;

import static com.example.tyler.HomeLink.detail.Detail.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.tyler.HomeLink.Activity.DeviceDetailActivity;
import com.example.tyler.HomeLink.Layout_Tools.DualSeekArc;
import com.example.tyler.HomeLink.Layout_Tools.TimePicker;
import com.example.tyler.HomeLink.TestSupport;
import com.example.tyler.HomeLink.device.SetTempFragment;
import com.example.tyler.HomeLink.device.TempSetFragment;
import com.example.tyler.HomeLink.device.TimerFragment;
import com.example.tyler.HomeLink.device2.AlertEntry;
import com.example.tyler.HomeLink.device2.AppConfig;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.example.tyler.HomeLink.device2.TimeOfDay;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import hk.com.hundredpercent.HomeLink.R;

/** The pages of the detail screen: history, scheduler, timer editor, temperatures (issue 6.6-6.9). */
@RunWith(RobolectricTestRunner.class)
public class DetailPagesTest {
	@Before
	public void setUp() {
		seed();
	}

	@After
	public void tearDown() {
		closeAll();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static View row(DeviceDetailActivity a, int position) {
		ListView list = a.findViewById(R.id.timer_listView);
		// Builds a fresh view for that position on each call, not the one on screen. The tests
		// click these fresh views and expect the same handlers to fire.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void historyListsStatusChanges() {
		DeviceDetailActivity a = open(DOOR);
		a.findViewById(R.id.button_top).performClick();
		// The door's top button sends one status change.
		TestSupport.waitFor(() -> count("device/setDeviceStatus") == 1);
		// Advances 30 s, the same figure as the APPINTERVAL pref set in seed, before the history
		// list is read.
		advance(30000);
		ListView list = a.findViewById(R.id.deviceHistory_listView);
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		View first = list.getAdapter().getView(0, null, list);
		// Entries are numbered from 1 with a trailing ". ".
		assertEquals("1. ", text(first, R.id.history_listitem_no));
		assertEquals(a.getString(R.string.Close), text(first, R.id.history_listitem_status));
		assertTrue(text(first, R.id.history_listitem_date).contains(" , "));
	}

	@Test
	public void schedulerShowsClockAndSavesSwitches() {
		DeviceDetailActivity a = open(SOCKET);
		TextView clock = a.findViewById(R.id.dst_time);
		// The clock shows only after the detail reply arrives, in the form "10:05:30 PM[GMT+8]".
		TestSupport.waitFor(() -> clock.getVisibility() == View.VISIBLE && clock.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d [AP]M\\[GMT[+-]\\d+\\]"));
		assertEquals("1.", text(row(a, 0), R.id.lblTimerID));
		// The first of the four timers is empty and shows dashes for both times.
		assertEquals("--:-- - --:--", text(row(a, 0), R.id.lblDetail));
		assertEquals(4, ((ListView) a.findViewById(R.id.timer_listView)).getAdapter().getCount());

		row(a, 1).findViewById(R.id.btnSwitch).performClick();
		TestSupport.waitFor(() -> count("device/settimers") == 1);
		// Switching only the second row still sends all four timers as one comma-joined value.
		assertEquals("0000FFFFFFFF,0180FFFFFFFF,0200FFFFFFFF,0300FFFFFFFF", cloud.lastParams("device/settimers").get("timers"));
		// The refused reply must raise the set_timer_fail toast.
		cloud.failNext("device/settimers");
		row(a, 1).findViewById(R.id.btnSwitch).performClick();
		TestSupport.waitFor(() -> a.getString(R.string.set_timer_fail).equals(ShadowToast.getTextOfLatestToast()));

		View dst = a.findViewById(R.id.dst_button);
		dst.performClick();
		// The button turns activated only after the cloud answers, so it is polled.
		TestSupport.waitFor(dst::isActivated);
		assertEquals("1", cloud.lastParams("device/deviceCmd").get("dst"));
		// The clock label gains "(DST)" once DST is on.
		TestSupport.waitFor(() -> clock.getText().toString().endsWith("(DST)]"));
	}

	@Test
	public void sensorQuietTimesAndNoTimezone() {
		DeviceDetailActivity a = open(MOTION);
		// A sensor's rows save quiet times to set_not_in_alert instead of settimers, again all
		// four in one value.
		row(a, 0).findViewById(R.id.btnSwitch).performClick();
		TestSupport.waitFor(() -> count("device/set_not_in_alert") == 1);
		assertEquals("0080FFFFFFFF,0100FFFFFFFF,0200FFFFFFFF,0300FFFFFFFF", cloud.lastParams("device/set_not_in_alert").get("not_in_alert"));
		closeAll();

		// no timezone from the cloud: the list is greyed and the notice shown
		cloud.failNext("device/getDeviceDetails");
		DeviceDetailActivity door = open(DOOR);
		ListView list = door.findViewById(R.id.timer_listView);
		// Polled because the list is disabled only when the refused reply comes back.
		TestSupport.waitFor(() -> !list.isEnabled());
		// Greyed to alpha 0.3, within 0.01.
		assertEquals(0.3f, list.getAlpha(), 0.01);
		ViewGroup root = door.findViewById(R.id.rootView);
		// The notice is added as the root's last child.
		TextView notice = (TextView) root.getChildAt(root.getChildCount() - 1);
		assertEquals(door.getString(R.string.deviceDetail_scheduler_disabled), notice.getText().toString());
		assertEquals(View.INVISIBLE, door.findViewById(R.id.dst_time).getVisibility());

		// no reply at all: the same
		closeAll();
		// This time no reply arrives at all, and the list must end up disabled just the same.
		cloud.dropNext("device/getDeviceDetails");
		ListView lost = open(DOOR).findViewById(R.id.timer_listView);
		TestSupport.waitFor(() -> !lost.isEnabled());
	}

	static TimerFragment editor(DeviceDetailActivity a, int position) {
		row(a, position).findViewById(R.id.timer_cell_textLayout).performClick();
		// Lets the fragment transaction that shows the editor run.
		advance(100);
		// The editor is placed in the device_detail_background container, and the later asserts
		// look for it there.
		TimerFragment f = (TimerFragment) a.getFragmentManager().findFragmentById(R.id.device_detail_background);
		assertNotNull(f);
		return f;
	}

	@Test
	public void timerEditorSavesNoonAsPm() {
		DeviceDetailActivity a = open(SOCKET);
		TimerFragment f = editor(a, 0);
		View v = f.getView();
		TimePicker picker = v.findViewById(R.id.time_picker);
		// The screen's refreshing flag is set while the editor is open and must be cleared when it
		// closes.
		assertTrue(a.refreshing);
		// the backdrop: the screen behind, blurred by Blurry on its own thread
		TestSupport.waitFor(() -> ((ImageView) v.findViewById(R.id.Time_ImageView_bg)).getDrawable() != null);
		// start hour: the arc's top is 12 o'clock, then the minute stays 00; PM makes it noon
		tap(picker, picker.getWidth() / 2f, picker.getPaddingTop() + 2);
		// PM is chosen after the hour, so a 12 o'clock start becomes noon.
		v.findViewById(R.id.button_PM).performClick();
		assertEquals("12", text(v, R.id.start_hour));
		assertEquals("12:00 PM", text(v, R.id.FROM_Time));
		// end: 3 o'clock, AM
		v.findViewById(R.id.end_hour).performClick();
		tap(picker, picker.getWidth() - picker.getPaddingRight() - 2, picker.getHeight() / 2f);
		assertEquals("03", text(v, R.id.end_hour));
		// The first OK only moves on to the repeat-day step, as the visible repeat layout shows;
		// the second OK saves.
		v.findViewById(R.id.button_ok).performClick();
		assertEquals(View.VISIBLE, v.findViewById(R.id.time_repeat_layout).getVisibility());
		v.findViewById(R.id.Mon).performClick();
		v.findViewById(R.id.button_ok).performClick();
		advance(100);
		// The editor is removed from its container on save.
		assertNull(a.getFragmentManager().findFragmentById(R.id.device_detail_background));
		assertFalse(a.refreshing);
		TestSupport.waitFor(() -> count("device/settimers") == 1);
		// Only the first of the four comma-joined timers is checked, by its prefix.
		assertTrue(cloud.lastParams("device/settimers").get("timers").startsWith("00820C000300,"));
		// The row's label changes only after the cloud's reply, hence the wait.
		TestSupport.waitFor(() -> text(row(a, 0), R.id.lblDetail).equals("12:00 PM - 3:00 AM"));

		// reopened, noon still reads 12 PM; Cancel leaves
		View again = editor(a, 0).getView();
		// Reopening rebuilds the editor from the saved timer, so noon must come back as 12 PM and
		// not 12 AM or 0.
		assertEquals("12", text(again, R.id.start_hour));
		assertEquals("PM", text(again, R.id.start_AMPM));
		again.findViewById(R.id.button_cancel).performClick();
		advance(100);
		assertNull(a.getFragmentManager().findFragmentById(R.id.device_detail_background));
	}

	@Test
	public void recycledRowOpensItsOwnTimerAndMidnightReadsTwelveAm() {
		DeviceDetailActivity a = open(SOCKET);
		ListView list = a.findViewById(R.id.timer_listView);
		AlertEntry second = (AlertEntry) list.getAdapter().getItem(1);
		// The second entry's times are set directly on the adapter's item, with no cloud call.
		second.onTime = new TimeOfDay(second, "000A");
		second.offTime = new TimeOfDay(second, "0C1E");
		// the first row's view, recycled for the second timer as the list scrolls
		View recycled = list.getAdapter().getView(1, row(a, 0), list);
		// The recycled view must show the second timer's own times, not the first row's.
		assertEquals("12:10 AM - 12:30 PM", text(recycled, R.id.lblDetail));
		recycled.findViewById(R.id.timer_cell_textLayout).performClick();
		advance(100);
		// SubID "1" belongs to the second timer, so the click follows the recycled view's new
		// position.
		assertEquals("1", a.getFragmentManager().findFragmentById(R.id.device_detail_background).getArguments().getString("SubID"));
	}

	static View page(DeviceDetailActivity a, Class<?> type) {
		// get() throws when no attached fragment has that type, so a missing page fails the test
		// here.
		return a.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get().getView();
	}

	/** Edit, a thumb dragged and released on the page's arc, both thresholds saved and that told. */
	static DualSeekArc saveByDrag(View page) {
		// Editing must be switched on before the arc accepts a drag.
		page.findViewById(R.id.edit_Temp).performClick();
		DualSeekArc arc = page.findViewById(R.id.temp_DualSeekArc);
		// A tap near the arc's top moves a thumb and releases it.
		tap(arc, arc.getWidth() / 2f, arc.getPaddingTop() + 5);
		// Exactly two saves, ABOVE and BELOW. This assumes none was made earlier in the test,
		// which holds because seed empties the cloud for every test.
		TestSupport.waitFor(() -> count("device/set_user_dependent_data") == 2);
		TestSupport.waitFor(() -> page.getContext().getString(R.string.SettingSaved).equals(ShadowToast.getTextOfLatestToast()));
		return arc;
	}

	@Test
	public void temperaturePagesShowAndSaveThresholds() {
		DeviceDetailActivity a = open(THERMO);
		a.findViewById(R.id.cursor_text3).performClick();
		// 400 ms lets the pager switch to the third tab.
		advance(400);
		// Two readings are fetched, internal and external.
		TestSupport.waitFor(() -> count("device/get_user_dependent_data") == 2);
		advance(100);
		View internal = page(a, SetTempFragment.class), external = page(a, TempSetFragment.class);
		// Both pages must show 25.0 in degrees Celsius before the thresholds are checked.
		TestSupport.waitFor(() -> text(internal, R.id.temp).equals("25.0\u02daC") && text(external, R.id.temp).equals("25.0\u02daC"));
		// the thresholds, as the arc's listener labels them
		assertEquals("-40 \u2103", text(internal, R.id.lower_bond));
		// The two thumbs start at -40 ℃ and 80 ℃.
		assertEquals("80 \u2103", text(internal, R.id.upper_bond));

		// edit, drag a thumb, release: ABOVE then BELOW are saved
		DualSeekArc arc = saveByDrag(internal);
		assertEquals("F_INTERNAL_TRIGGER_BELOW", cloud.lastParams("device/set_user_dependent_data").get("key"));
		// The saved value is the arc's lower progress, unconverted.
		assertEquals(String.valueOf(arc.getProgress(1)), cloud.lastParams("device/set_user_dependent_data").get("value"));
		// This holds only if the drag moved at least one thumb off progress 0 or 120.
		assertTrue(arc.getProgress(1) > 0 || arc.getProgress(2) < 120);
		closeAll();

		// a failed reading shows N/A
		DeviceDetailActivity fridge = open(FRIDGE);
		// Set after open, so the failure hits a later device read, not the requests open waits
		// for.
		cloud.failNext("device/getDeviceDetails");
		fridge.findViewById(R.id.cursor_text3).performClick();
		advance(400);
		View only = page(fridge, SetTempFragment.class);
		TestSupport.waitFor(() -> text(only, R.id.temp).equals("N/A"));
	}

	@Test
	public void type14GetsTheExternalTemperaturePage() {
		String probe = "ABCDE1400000006";
		// Added under Ann's id, since seed set the session token to her id.
		cloud.addDevice(AppConfig.sessionToken, probe, "Probe");
		DeviceManager.instance.refreshDeviceList();
		// The device list reloads asynchronously; open needs the new device in DeviceManager.
		TestSupport.waitFor(() -> DeviceManager.findDevice(probe) != null);
		DeviceDetailActivity a = open(probe);
		assertEquals(a.getString(R.string.external_temp), text(a.getWindow().getDecorView(), R.id.cursor_text3));
		a.findViewById(R.id.cursor_text3).performClick();
		advance(400);
		// Only one reading is fetched, against two for the thermometer.
		TestSupport.waitFor(() -> count("device/get_user_dependent_data") == 1);
		advance(100);
		// No internal-temperature page exists for this device.
		assertTrue(a.getSupportFragmentManager().getFragments().stream().noneMatch(SetTempFragment.class::isInstance));
		saveByDrag(page(a, TempSetFragment.class));
		// The keys saved here are the external ones.
		assertTrue(cloud.lastParams("device/set_user_dependent_data").get("key").startsWith("F_EXTERNAL_TRIGGER_"));
	}
}
