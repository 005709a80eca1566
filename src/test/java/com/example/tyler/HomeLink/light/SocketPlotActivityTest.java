/*
 * Opens SocketPlotActivity for one socket and checks the line chart it draws from the readings the
 * cloud returns for that socket. Readings are produced by switching the socket through
 * ApiClient.setControl before the screen opens. open then waits for the getcurrentreadings
 * request, plus half a second of wall time for the answer to be drawn. The first test moves the
 * default time zone, and restoreZone puts it back after each test.
 */
package com.example.tyler.HomeLink.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.example.tyler.HomeLink.Activity.SocketPlotActivity;
import com.example.tyler.HomeLink.TestSupport;
import com.example.tyler.HomeLink.common.ApiClient;
import com.example.tyler.HomeLink.device2.AppConfig;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import hk.com.hundredpercent.HomeLink.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.cloud.CloudServer;

/** The socket usage chart (issue 7, job 7): readings the stand-in recorded as the socket was switched. */
@RunWith(RobolectricTestRunner.class)
public class SocketPlotActivityTest {
	static final String SOCKET = "PLUGS1100000003";
	/**
	 * Captured as each test instance is made, before any test changes the default zone.
	 */
	final TimeZone zone = TimeZone.getDefault();
	CloudServer cloud;
	SocketPlotActivity activity;

	@Before
	public void seed() {
		cloud = TestSupport.cloud();
		AppConfig.sessionToken = cloud.addUser("plot@example.com", "secret", "Pat", true);
		cloud.addDevice(AppConfig.sessionToken, SOCKET, "Heater");
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	void open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocketPlotActivity.class)
				.putExtra("DEVICEID", SOCKET).putExtra("SubID", "00");
		activity = Robolectric.buildActivity(SocketPlotActivity.class, intent).setup().get();
		TestSupport.waitFor(() -> cloud.requests().contains("device/getcurrentreadings"));
		long end = System.currentTimeMillis() + 500; // the answer, or its failure, lands on the main looper
		TestSupport.waitFor(() -> System.currentTimeMillis() > end);
	}

	LineData chart() {
		return ((LineChart) activity.findViewById(R.id.plotArea)).getData();
	}

	void switchSocket(String control) throws Exception {
		int before = cloud.requests().size();
		// An empty AjaxCallback is passed, and the test waits only for the cloud to log the
		// request.
		ApiClient.setControl(new AQuery(RuntimeEnvironment.getApplication()), SOCKET, "00", control, new AjaxCallback<JSONObject>());
		TestSupport.waitFor(() -> cloud.requests().size() > before);
		Thread.sleep(1100); // one reading per second at most
	}

	@Test
	public void chartOfSwitchReadingsWithDateLabelsAtMidnightAndBack() throws Exception {
		// local time is now 00:30, so every reading falls in the midnight hour and gets its date
		long msOfDay = System.currentTimeMillis() % 86400000L;
		// msOfDay is the time since UTC midnight, and an offset of 30 minutes minus it puts local
		// time at 00:30: at 14:00 UTC, msOfDay is 50,400,000 and the offset is 1,800,000 -
		// 50,400,000 = -48,600,000 ms, so 14:00 minus 13.5 hours gives 00:30.
		TimeZone.setDefault(new SimpleTimeZone((int) (30 * 60000 - msOfDay), "Test"));
		switchSocket("01");
		switchSocket("00");
		switchSocket("01");

		open();
		// newest first: on, off, on; the newest one marks the time the older ones count back from
		assertEquals(Arrays.asList(1.1f, 0f, 1.1f), Arrays.asList(chart().getDataSet().getEntries().stream()
				.map(e -> Math.round(e.getVal() * 100) / 100f).toArray()));
		String today = new SimpleDateFormat("yy/MM/dd", Locale.ENGLISH).format(new Date());
		// Each x label is its reading's date in yy/MM/dd form, which is today's for all three.
		assertEquals(Arrays.asList(today, today, today), chart().getXVals());

		activity.findViewById(R.id.socket_plot_backBtn).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noReadingsOrAFailedCallGiveAnEmptyChart() {
		open();
		assertEquals(0, chart().getDataSet().getEntries().size());

		// seed runs again to add a new user and socket before the failure is queued for the next
		// readings call.
		seed();
		cloud.failNext("device/getcurrentreadings");
		open();
		assertEquals(0, chart().getDataSet().getEntries().size());
	}

	@Test
	public void hourlyRecordsAfterASkippedFirstOneArePlotted() throws Exception {
		open();
		// The private dataCallback field is read by reflection so a reply can be fed to it without
		// the network.
		Field callback = SocketPlotActivity.class.getDeclaredField("dataCallback");
		callback.setAccessible(true);
		// week 1, Sunday: a record with no day (skipped), then 10:00 and 11:00
		((AjaxCallback<JSONObject>) callback.get(activity)).callback("", new JSONObject(
				"{resCode:'200',resMessage:'ok',resData:['01000A32','01010A64','01010B32']}"), null);
		// Only the two hourly records reach the chart, because the first one is dropped.
		assertEquals(2, chart().getDataSet().getEntries().size());
	}
}
