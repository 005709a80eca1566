/*
 * Checks several separate app parts under Robolectric. The crash test puts a recording handler in
 * as the default, wraps it with AppException.create(), and throws on a spare thread twice: once
 * with an IfThenActivity on AppContext's activity stack and once with the stack empty. The other
 * tests cover settings written through AppConfig's config file, GalleryUtils' pick-and-return flow
 * against a local content provider, the IfThen layout, and ApiClient.checkResponse on null,
 * accepted and refused replies.
 */
package com.example.tyler.HomeLink.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.tyler.HomeLink.Activity.GalleryUtils;
import com.example.tyler.HomeLink.Activity.IfThenActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import hk.com.hundredpercent.HomeLink.R;

/** Crash handler, settings, gallery picker, IfThen screen (issue 9) and the reply check (issue 2.7). */
@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {

	static void crashOnThread() throws InterruptedException {
		// The exception goes uncaught on a new thread, so it reaches the default uncaught handler.
		// join returns once that handler has run, so the asserts after each call see its effect.
		Thread t = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		t.start();
		t.join();
	}

	@Test
	public void crashHandlerReportsAndForwards() throws Exception {
		Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(installed instanceof AppException); // AppContext installed it
		List<Throwable> forwarded = new ArrayList<>();
		// The recorder must be the default before create() is called, so that it is the handler
		// AppException hands crashes on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> forwarded.add(e));
		Thread.setDefaultUncaughtExceptionHandler(AppException.create()); // with the recorder as the previous handler
		// Emptied so that the stack's top is the screen built next and not one left over from
		// another test.
		AppContext.activities.clear();

		ActivityController<IfThenActivity> screen = Robolectric.buildActivity(IfThenActivity.class).setup();
		assertSame(screen.get(), AppContext.activities.peek());
		crashOnThread(); // a report is built from the top activity, then the previous handler gets it
		assertEquals("boom", forwarded.get(0).getMessage());

		screen.destroy();
		// Destroying the screen must take it off AppContext.activities; the second crash then runs
		// the no-activity path.
		assertTrue(AppContext.activities.isEmpty());
		crashOnThread(); // no activity to report on: the previous handler gets it
		// Both crashes reached the recorder, with or without an activity to report on.
		assertEquals(2, forwarded.size());
		// The app's own handler goes back in so that later tests run with it.
		Thread.setDefaultUncaughtExceptionHandler(installed);
	}

	@Test
	public void settingsKeptInConfigFile() {
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		// save_image_path already equals AppConfig.storageDir before this test writes anything.
		assertEquals(AppConfig.storageDir, app.getSetting("save_image_path")); // set on first start
		app.saveSetting("cookie", "sid=42;");
		// Read straight from the config file, so saveSetting writes through rather than only
		// caching.
		assertEquals("sid=42;", AppConfig.getInstance(app).readConfig().getProperty("cookie"));
		app.onCreate(); // a restart keeps both
		// Running onCreate a second time must not overwrite either value.
		assertEquals("sid=42;", app.getSetting("cookie"));
		assertEquals(AppConfig.storageDir, app.getSetting("save_image_path"));
	}

	/** The media store's answer for one picked image. */
	public static class Images extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] {"/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg"});
			return c;
		}
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	GalleryUtils pickFromGallery(int resultCode, Intent data) {
		GalleryUtils gallery = Robolectric.buildActivity(GalleryUtils.class).setup().get();
		ShadowActivity.IntentForResult pick = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		// Hands the picker's answer back to GalleryUtils; it must then finish with a result.
		shadowOf(gallery).receiveResult(pick.intent, resultCode, data);
		assertTrue(gallery.isFinishing());
		return gallery;
	}

	@Test
	public void galleryReturnsPickedPathOrCancels() {
		// Registers Images under the authority "media", so the Uri returned below is answered by
		// it.
		Robolectric.setupContentProvider(Images.class, "media");
		GalleryUtils picked = pickFromGallery(Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals(Activity.RESULT_OK, shadowOf(picked).getResultCode());
		assertEquals("/sdcard/DCIM/7.jpg", shadowOf(picked).getResultIntent().getStringExtra("picturePath"));

		GalleryUtils cancelled = pickFromGallery(Activity.RESULT_CANCELED, null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		// The result intent exists even on cancel, since getStringExtra is called on it; only
		// picturePath is absent.
		assertNull(shadowOf(cancelled).getResultIntent().getStringExtra("picturePath"));
	}

	@Test
	public void ifThenShowsItsLayout() {
		IfThenActivity screen = Robolectric.buildActivity(IfThenActivity.class).setup().get();
		// The content view's first child is the inflated layout, and its own first child is the
		// label.
		ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(screen.getString(R.string.label_if_then), ((TextView) root.getChildAt(0)).getText().toString());
		assertTrue(root.isShown());
	}

	@Test
	public void checkResponseBranches() throws Exception {
		// A null reply is a plain false, with no exception.
		assertFalse(ApiClient.checkResponse(null));
		assertTrue(ApiClient.checkResponse(new JSONObject("{\"resCode\":\"200\",\"resMessage\":\"ok\"}")));
		// A refused code and a resCode sent as the number 200 instead of the string "200" must
		// both throw a JSONException carrying resMessage.
		for (String reply : new String[] {"{\"resCode\":\"403\",\"resMessage\":\"wrong\"}", "{\"resCode\":200,\"resMessage\":\"wrong\"}"}) {
			try {
				ApiClient.checkResponse(new JSONObject(reply));
				fail(reply);
			} catch (JSONException e) {
				assertEquals("wrong", e.getMessage());
			}
		}
	}
}
