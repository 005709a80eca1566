/*
 * Drives MenuActivity through the Home fixture and checks the socket strip, the share badge, the
 * firmware check, logout and the drawer's pages. Each test calls Home.seed and Home.start, then
 * acts through views, drawer items and dialogs. Work the activity schedules later is reached by
 * waiting with TestSupport.waitFor or by moving Robolectric's clock with Home.advance. Results are
 * read back from the cloud's request log, the prefs, toasts and the intents the menu started.
 */
package com.example.tyler.HomeLink.menu;

import static com.example.tyler.HomeLink.TestSupport.waitFor;
import static com.example.tyler.HomeLink.menu.Home.dialog;
import static com.example.tyler.HomeLink.menu.Home.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.example.tyler.HomeLink.Activity.BeforePairActivity;
import com.example.tyler.HomeLink.Activity.DeviceDetailActivity;
import com.example.tyler.HomeLink.Activity.LoginActivity;
import com.example.tyler.HomeLink.Activity.MenuActivity;
import com.example.tyler.HomeLink.Activity.ResetPasswordActivity;
import com.example.tyler.HomeLink.Activity.WebViewActivity;
import com.example.tyler.HomeLink.TestSupport;
import com.example.tyler.HomeLink.device2.AppConfig;
import com.example.tyler.HomeLink.prefs.Prefs;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import hk.com.hundredpercent.HomeLink.R;
import stubs.cloud.CloudServer;

/** MenuActivity: the socket strip and share badge, firmware, logout, drawer pages (issue 5, jobs 1, 5, 6, 7). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	static RecyclerView strip(MenuActivity menu, int tiles) {
		RecyclerView strip = menu.findViewById(R.id.recyclerView);
		// Waits until the adapter holds exactly the given number of tiles, which is how tests
		// learn that a poll or a delete has landed.
		waitFor(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() == tiles);
		return strip;
	}

	static View tile(RecyclerView strip, int position) {
		// Measuring and laying out the strip makes it create and bind view holders; without a
		// layout, findViewHolderForAdapterPosition returns null.
		strip.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		strip.layout(0, 0, 4000, 600);
		return strip.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.device_listitem_logo);
	}

	@Test
	public void homeListsSocketsAndShareBadge() {
		CloudServer cloud = Home.seed();
		MenuActivity menu = Home.start();
		NavigationView nav = menu.findViewById(R.id.nav_view);
		assertEquals("ann", ((TextView) nav.getHeaderView(0).findViewById(R.id.nav_userid)).getText().toString());
		// The three tiles are Ann's two sockets and, last, the add tile; the shared heater shows
		// only as the badge count.
		RecyclerView strip = strip(menu, 3);
		View lamp = (View) tile(strip, 0).getParent();
		assertEquals("Lamp", ((TextView) lamp.findViewById(R.id.device_listitem_device_title)).getText().toString());
		View badge = nav.getMenu().findItem(R.id.shared_device).getActionView();
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		// The badge counts the one device Bob shares with Ann.
		assertEquals("1", ((TextView) badge.findViewById(R.id.received_devices_item_text)).getText().toString());

		// the next poll, one APPINTERVAL later, brings a new socket onto the strip
		cloud.addDevice(Home.ann, "ABCDE1100000009", "Kettle");
		Home.advance(30000);
		// The new socket takes position 2, ahead of the add tile, which stays last.
		View kettle = (View) tile(strip(menu, 4), 2).getParent();
		assertEquals("Kettle", ((TextView) kettle.findViewById(R.id.device_listitem_device_title)).getText().toString());
	}

	@Test
	public void tilesOpenDeleteAndAdd() {
		CloudServer cloud = Home.seed();
		MenuActivity menu = Home.start();
		RecyclerView strip = strip(menu, 3);

		Home.click(tile(strip, 0));
		// Home.started drains the recorded intents, so each lookup sees only activities started
		// since the previous one.
		assertEquals(Home.LAMP, Home.started(menu, DeviceDetailActivity.class).getStringExtra("DEVICEID"));
		Home.click(tile(strip, 2));
		assertNotNull(Home.started(menu, BeforePairActivity.class));

		tile(strip, 1).performLongClick();
		// A long click opens the delete dialog, whose title is formatted with the tile's name.
		Home.click(dialog(menu.getString(R.string.deviceList_deleteDevice_title, "Fan")).getButton(DialogInterface.BUTTON_POSITIVE));
		// Waiting for two tiles confirms that Fan has left the strip, and the unbind request must
		// name it.
		strip(menu, 2);
		assertEquals(Home.FAN, cloud.lastParams("device/deviceUnbind").get("deviceId"));
	}

	@Test
	public void firmwareCheckAtStartAndFromDrawer() throws Exception {
		CloudServer cloud = Home.seed();
		MenuActivity menu = Home.start();
		// With only up-to-date devices, the check at start ends in the no-update toast.
		toast(menu.getString(R.string.firmware_noUpdate_title));

		// a device binds itself with older firmware (device side of the stand-in)
		HttpURLConnection post = (HttpURLConnection) new URL("https://api.smarthome.example/smart/device/bind").openConnection();
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			// The form body binds a device to Ann's user id and reports version 1.0.
			out.write(("deviceId=ABCDE1100000007&version=1.0&userId=" + Home.ann).getBytes());
		}
		assertEquals(200, post.getResponseCode());

		Home.drawer(menu, R.id.check_update);
		Home.click(dialog(menu.getString(R.string.firmware_updateAvailable_title)).getButton(DialogInterface.BUTTON_POSITIVE));
		// Accepting the dialog sends a firmware request with upgrade Y, and its appId must be
		// AppConfig.modelCode.
		waitFor(() -> "Y".equals(cloud.lastParams("device/firmware").get("upgrade")));
		assertEquals(AppConfig.modelCode, cloud.lastParams("device/firmware").get("appId"));
	}

	@Test
	public void logoutFromDrawer() {
		Home.seed();
		MenuActivity menu = Home.start();
		Home.drawer(menu, R.id.logout);
		Home.click(dialog(menu.getString(R.string.profile_Logout_title)).getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(menu::isFinishing);
		toast("Logout successfully");
		Intent login = Home.started(menu, LoginActivity.class);
		// CLEAR_TASK is checked by masking, since other flags may also be set on the intent.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Logout blanks USERID but keeps USERNAME.
		assertEquals("", Prefs.getString(RuntimeEnvironment.getApplication(), "USERID"));
		assertEquals(Home.ANN, Prefs.getString(RuntimeEnvironment.getApplication(), "USERNAME"));
	}

	@Test
	public void failedLogoutStaysAndChangedPasswordLogsOut() {
		CloudServer cloud = Home.seed();
		MenuActivity menu = Home.start();
		cloud.failNext("user/logout");
		Home.drawer(menu, R.id.logout);
		// The toast count is taken before the click, so the wait below sees the failure's toast
		// and not an earlier one.
		int toasts = ShadowToast.shownToastCount();
		Home.click(dialog(menu.getString(R.string.profile_Logout_title)).getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertFalse(menu.isFinishing());
		assertEquals(Home.ann, Prefs.getString(menu, "USERID"));

		// the password was changed elsewhere: the saved session differs from the cloud's
		// (its first logout gets no reply: the check is tried again one poll interval later, not at once)
		Home.login(Home.ann, Home.ANN, "before-the-change");
		cloud.dropNext("user/logout");
		MenuActivity again = Home.start();
		// Two logouts in all: the failed one above, and the dropped one made by the new menu's
		// session check.
		waitFor(() -> TestSupport.count(cloud, "user/logout") == 2);
		int[] idles = {0};
		// The lambda only counts its own calls, so this waits out fifty checks without advancing
		// the looper.
		waitFor(() -> ++idles[0] == 50); // about a second, the clock standing still
		assertEquals(2, TestSupport.count(cloud, "user/logout"));
		// Moving the clock on by one APPINTERVAL, 30000 ms, lets the repeated check find the
		// session mismatch and log out.
		Home.advance(30000);
		waitFor(again::isFinishing);
		assertNotNull(Home.started(again, LoginActivity.class));
	}

	@Test
	public void drawerPagesAndChangePassword() {
		Home.seed();
		MenuActivity menu = Home.start();
		Home.drawer(menu, R.id.terms);
		assertEquals(AppConfig.homePageUrl, Home.started(menu, WebViewActivity.class).getStringExtra("url"));
		Home.drawer(menu, R.id.about);
		assertEquals(AppConfig.wifiHelpUrl, Home.started(menu, WebViewActivity.class).getStringExtra("url"));
		Home.drawer(menu, R.id.userGuide);
		// The user guide opens the manual's download URL inside an embedded document-viewer page.
		assertEquals("http://drive.google.com/viewerng/viewer?embedded=true&url=" + AppConfig.manualDownloadUrl,
				Home.started(menu, WebViewActivity.class).getStringExtra("url"));

		NavigationView nav = menu.findViewById(R.id.nav_view);
		Home.click(nav.getHeaderView(0).findViewById(R.id.nav_changePassword));
		assertEquals("Menu", Home.started(menu, ResetPasswordActivity.class).getStringExtra("Activity"));
	}
}
