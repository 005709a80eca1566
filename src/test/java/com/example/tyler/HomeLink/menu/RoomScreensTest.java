/*
 * Drives the room screens inside a started MenuActivity under Robolectric. The room fragment's
 * back button must open the navigation drawer. Its camera button must request the camera
 * permission and open a three-item chooser whose first two items start an image chooser or a
 * capture intent. A second fragment's image pager and circle indicator must follow each other's
 * page in both directions.
 */
package com.example.tyler.HomeLink.menu;

import static com.example.tyler.HomeLink.menu.Home.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;

import com.example.tyler.HomeLink.Activity.MenuActivity;
import com.example.tyler.HomeLink.Layout_Tools.PagerContainer;
import com.example.tyler.HomeLink.device.DeviceRoomFragment;
import com.example.tyler.HomeLink.device.RoomFragment;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import hk.com.hundredpercent.HomeLink.R;

/** RoomFragment and DeviceRoomFragment from MenuActivity's fragments, in its container (issue 9, item 5). */
@RunWith(RobolectricTestRunner.class)
public class RoomScreensTest {

	@Test
	public void roomDrawerCameraChooserAndImagePager() throws Exception {
		Home.seed();
		MenuActivity menu = Home.start();
		RoomFragment room = Home.attach(menu, RoomFragment.getInstance());
		DrawerLayout drawer = menu.findViewById(R.id.drawer_layout);
		click(room.getView().findViewById(R.id.room_back));
		// The drawer slides open over several frames, so the clock moves 16 ms at a time for at
		// most 50 frames, and the loop stops as soon as the drawer reports open.
		for (int frame = 0; frame < 50 && !drawer.isDrawerOpen(GravityCompat.START); frame++) {
			Home.advance(16);
			drawer.computeScroll(); // the frames Robolectric does not draw
		}
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));

		// the camera button asks for the permission it checks, then offers album, camera, default icons
		String title = menu.getString(R.string.deviceDetail_changeImage_title);
		// Item 0 must start an ACTION_CHOOSER intent and item 1 MediaStore.ACTION_IMAGE_CAPTURE.
		// The third item is never clicked. Each chooser is dismissed so that the next click opens
		// a fresh one.
		for (int which = 0; which < 2; which++) {
			click(room.getView().findViewById(R.id.cameraBtn));
			assertArrayEquals(new String[] {Manifest.permission.CAMERA},
					shadowOf(menu).getLastRequestedPermission().requestedPermissions);
			AlertDialog chooser = Home.dialog(title);
			assertEquals(3, shadowOf(chooser).getItems().length);
			shadowOf(chooser).clickOnItem(which);
			ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
			assertEquals(which == 0 ? Intent.ACTION_CHOOSER : MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
			chooser.dismiss();
		}

		// the image pager and its indicator follow each other
		DeviceRoomFragment rooms = Home.attach(menu, DeviceRoomFragment.getInstance());
		ViewPager pager = ((PagerContainer) rooms.getView().findViewById(R.id.pager_container)).getViewPager();
		CirclePageIndicator indicator = rooms.getView().findViewById(R.id.circlePageIndicator);
		// Five pages are expected, so pages 3 and 1 used below are both in range.
		assertEquals(5, pager.getAdapter().getCount());
		indicator.setCurrentItem(3);
		assertEquals(3, pager.getCurrentItem());
		// Passing false skips the smooth scroll, so the page changes at once and the indicator can
		// be checked without advancing the clock.
		pager.setCurrentItem(1, false);
		// The indicator's page is read by reflection from its private mCurrentPage field, which
		// ties this check to that field name.
		Field page = CirclePageIndicator.class.getDeclaredField("mCurrentPage");
		page.setAccessible(true);
		assertEquals(1, page.getInt(indicator));
	}
}
