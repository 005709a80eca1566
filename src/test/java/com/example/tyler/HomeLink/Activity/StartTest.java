/*
 * Drives the launcher, ActivityStart, under Robolectric and checks where it goes after its
 * fade-in. The fadeIn helper starts the launcher and advances the main looper past the fade. It
 * then checks the permission request the launcher made and hands back a result built from whatever
 * the test granted. The two permission tests read the launcher's next step from there. The
 * language test stores or clears a saved index, starts the launcher, and reads both the default
 * Locale and the lang parameter of LoginActivity's sign-up URL.
 */
package com.example.tyler.HomeLink.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.example.tyler.HomeLink.TestSupport;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import hk.com.hundredpercent.HomeLink.R;

/** The launcher: fade, permission request, then login; and the saved language (issues 3, 9.6). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * The order counts: assertArrayEquals compares element by element, and PERMS[0] and PERMS[1]
	 * are granted or denied separately below.
	 */
	static final String[] PERMS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
	/**
	 * Captured when JUnit builds the test instance, before any test body has changed the JVM-wide
	 * default.
	 */
	final Locale systemLocale = Locale.getDefault();
	Application app;

	@Before
	public void setUp() {
		// The cloud server is started and emptied before every test, so no request from an earlier
		// test is left in it.
		TestSupport.cloud();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void restoreLocale() {
		// languageAppliedAndCarriedToSignUp changes the process-wide default locale, so it is put
		// back here for the tests that follow.
		Locale.setDefault(systemLocale);
	}

	/** Starts the launcher and runs its 2 s fade; it then asks for storage and camera. */
	ActivityStart fadeIn() {
		ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		// 2100 ms of looper time is 100 ms past the 2 s fade, so the permission request made after
		// the fade has happened by the time it is read.
		ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
		ShadowActivity.PermissionsRequest asked = shadowOf(start).getLastRequestedPermission();
		assertEquals(1, asked.requestCode);
		assertArrayEquals(PERMS, asked.requestedPermissions);
		// the system's answer, as the user gave it
		start.onRequestPermissionsResult(1, PERMS, new int[] {start.checkSelfPermission(PERMS[0]), start.checkSelfPermission(PERMS[1])});
		return start;
	}

	@Test
	public void grantedOpensLogin() {
		shadowOf(app).grantPermissions(PERMS);
		ActivityStart start = fadeIn();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertTrue(login.findViewById(R.id.et_username).isShown());
		assertTrue(login.findViewById(R.id.btn_login).isShown());
	}

	@Test
	public void deniedClosesSplash() {
		shadowOf(app).grantPermissions(PERMS[0]);
		shadowOf(app).denyPermissions(PERMS[1]);
		ActivityStart start = fadeIn();
		// With CAMERA denied, the result array built in fadeIn carries one denial, and that alone
		// must bring the toast and the finish.
		assertEquals("Permission denied.", ShadowToast.getTextOfLatestToast());
		assertTrue(start.isFinishing());
		// Drains every started intent. An intent with no component compares as null, which never
		// equals LoginActivity's name.
		for (Intent next; (next = shadowOf(start).getNextStartedActivity()) != null; )
			assertNotEquals(LoginActivity.class.getName(), next.getComponent() == null ? null : next.getComponent().getClassName());
	}

	/** The saved "Language" index wins over the system language; without one the system's is used. */
	@Test
	public void languageAppliedAndCarriedToSignUp() {
		// Saved index 1 must win over the system language and give zh_HK.
		app.getSharedPreferences("CommonPrefs", 0).edit().putInt("Language", 1).commit();
		Robolectric.buildActivity(ActivityStart.class).setup();
		assertEquals(new Locale("zh", "HK"), Locale.getDefault());
		// Index 1 is sent to the sign-up page as zh-TW, not zh-HK.
		assertEquals("lang=zh-TW", signUpLang());

		app.getSharedPreferences("CommonPrefs", 0).edit().clear().commit();
		// Locale.JAPAN carries a country, but the launcher is expected to keep only the language,
		// so Locale.JAPANESE is asserted.
		Locale.setDefault(Locale.JAPAN);
		Robolectric.buildActivity(ActivityStart.class).setup();
		assertEquals(Locale.JAPANESE, Locale.getDefault());
		assertEquals("lang=ja", signUpLang());
	}

	String signUpLang() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.textview_signUp).performClick();
		String url = shadowOf(login).getNextStartedActivity().getStringExtra("url");
		assertNotNull(url);
		// Keeps the text after the last '&'. For example, a URL ending "&lang=ja" gives "lang=ja",
		// so lang must be the final parameter.
		return url.substring(url.lastIndexOf('&') + 1);
	}
}
