/*
 * Drives the sign-in screen: on creation it either forwards a user with a stored id straight to
 * MenuActivity or builds the form, sizing views from the screen metrics and wiring listeners for
 * login, password reset, sign-up and a back button. A background task fills the token field, and
 * the login click sends that token with the credentials through ApiClient. The callback maps the
 * server's resCode either to storing the session in Prefs and opening the menu, or to a toast.
 * Focus listeners on both text fields share the focusHeld flag with the back button to slide the
 * form up while typing and back down afterwards.
 */
package com.example.tyler.HomeLink.Activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.tyler.HomeLink.device2.AppConfig;
import com.example.tyler.HomeLink.device2.LocaleManager;
import com.example.tyler.HomeLink.prefs.Prefs;
import com.google.android.gms.iid.InstanceID;

import hk.com.hundredpercent.HomeLink.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the activity's views and the session values read from Prefs; the mutable fields are
 * touched from click, focus and network callbacks, and token also from the token task's background
 * thread.
 */
public class LoginActivity extends Activity {
	private static final String Sender = "YOUR_GCM_SENDER_ID";

	//UI References
	Context context;
	AppCompatRadioButton rememberCheckBox;
	EditText usernameField;
	EditText passwordField;
	DisplayMetrics displayMetrics;

	/**
	 * Filled by fetchToken on a background thread; stays null until that succeeds, and the login
	 * click replaces a null with an empty string before sending.
	 */
	String token;
	String savedUserId;
	String savedUsername;
	String savedPassword;
	String savedToken;
	String savedPwSession;
	/**
	 * Mirrors the remember-me button; the click listener flips it and pushes it back into the
	 * button, so a second click unchecks the radio button.
	 */
	boolean rememberChecked = false;
	AQuery aQuery;
	ProgressDialog progressDialog;
	float density;

	private boolean pending = false;
	/**
	 * True while one of the two text fields keeps focus, so moving focus between them does not
	 * replay the slide-up animation.
	 */
	boolean focusHeld = false;

	boolean debugFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Activity activity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		density = getResources().getDisplayMetrics().density;
		context = this;
		aQuery = new AQuery(context);
		savedUserId = com.example.tyler.HomeLink.prefs.Prefs.getString(context, "USERID");
		savedUsername = Prefs.getString(context, "USERNAME");
		savedPassword = Prefs.getString(context, "PASSWORD");
		savedToken = Prefs.getString(context, "TOKEN");
		savedPwSession = Prefs.getString(context, "PW_SESSION");

		// Both an empty string and the key name itself count as no saved user; any other id skips
		// the form, which leaves the field views null for the rest of this instance.
		if (!savedUserId.equals("") && !savedUserId.equals("USERID")) {
			Intent intent = new Intent(context, MenuActivity.class);
			startActivity(intent);
			finish();
		} else {
			// Token fetching starts only when Play Services reports success (0); a recoverable
			// error instead shows the library's resolution dialog.
			int result = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (result != 0) {
				if (com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(result)) {
					com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(result, this, 9000).show();
				}
			}
			boolean checkingPlayServices = result == 0;
			if (checkingPlayServices)
				fetchToken();

			usernameField = (EditText) findViewById(R.id.et_username);
			passwordField = (EditText) findViewById(R.id.et_password);
			usernameField.setNextFocusDownId(R.id.et_password);
			passwordField.setNextFocusDownId(R.id.et_password);
			Button loginButton = (Button) findViewById(R.id.btn_login);
			TextView signUpTextView = (TextView) findViewById(R.id.textview_signUp);
			TextView forgetPassTextView = (TextView) findViewById(R.id.forget_pass);

			displayMetrics = new DisplayMetrics();
			getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			int width = displayMetrics.widthPixels;
			int height = displayMetrics.heightPixels;

			// Sizes scale with the screen: on a 1080x1920 display the login button is 134 px tall
			// and the logo a 648 px square.
			loginButton.getLayoutParams().height = (int) (height * 0.07F);
			final ImageView logoIcon = (ImageView) findViewById(R.id.Login_logo);
			logoIcon.getLayoutParams().width = (int) (width * 0.6F);
			logoIcon.getLayoutParams().height = (int) (width * 0.6F);
			final LinearLayout loginLayout = (LinearLayout) findViewById(R.id.Login_Layout);
			ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
			attachFocusListener(logoIcon, loginLayout, usernameField, btn_back);
			attachFocusListener(logoIcon, loginLayout, passwordField, btn_back);

			ColorStateList color = new ColorStateList(
					new int[][]{
							new int[]{android.R.attr.state_enabled}
					},
					new int[]{
							getResources().getColor(R.color.white)}
			);
			rememberCheckBox = (AppCompatRadioButton) findViewById(R.id.radioButton_remember);
			if (rememberCheckBox != null) {
				rememberCheckBox.setSupportButtonTintList(color);
			}
			// Restores the remember-me state saved by the last successful login; at the end of
			// onCreate this state decides whether the saved username is prefilled.
			rememberCheckBox.setChecked(Prefs.getBoolean(context, "RememberMe"));
			rememberChecked = rememberCheckBox.isChecked();
			rememberCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rememberChecked = !rememberChecked;
					rememberCheckBox.setChecked(rememberChecked);
				}
			});

			if (loginButton != null) {
				loginButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A missing token is reported but does not block login: after the dialog
						// it becomes an empty string and the request goes out with it.
						if (token == null) {
							new AlertDialog.Builder(context)
									.setTitle(getResources().getString(R.string.login_msg_noToken))
									.setCancelable(false)
									.setNegativeButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									}).show();
							token = "";
						}
						token.isEmpty();
						com.example.tyler.HomeLink.ajax.ViewUtils.hideKeyboard(context, getCurrentFocus());
						if (usernameField.getText() != null && passwordField.getText() != null) {
							final String username = usernameField.getText().toString();
							final String password = passwordField.getText().toString();
							// Username is checked before password, so only one toast appears when
							// both are empty.
							if (username.isEmpty()) {
								Toast.makeText(context, getResources().getString(R.string.login_email_error), Toast.LENGTH_SHORT).show();
							} else if (password.isEmpty()) {
								Toast.makeText(context, getResources().getString(R.string.login_password_error), Toast.LENGTH_SHORT).show();
							} else {
								// Non-cancelable dialog with a transparent background and a custom
								// layout; each branch of the callback cancels or dismisses it, so
								// the user can't act until the server answers.
								progressDialog = ProgressDialog.show(LoginActivity.this, null, null, true);
								progressDialog.setCancelable(false);
								progressDialog.setMessage(null);
								progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
								progressDialog.setContentView(R.layout.progressdialog_trans);

								com.example.tyler.HomeLink.common.ApiClient.login(aQuery, username, password, token, "A", new AjaxCallback() {
									@Override
									public void callback(String url, Object object, AjaxStatus status) {
										// A null response or one without resCode makes getString
										// throw, which lands in the catch below and shows the
										// internal-server toast.
										JSONObject resultJSON = (JSONObject) object;
										try {
											switch (resultJSON.getString("resCode")) {
												case "200":
													Map map = new HashMap();
													map.put("USERNAME", username);
													map.put("USERID", resultJSON.getJSONObject("resData").getString("userId"));
													map.put("TOKEN", token);
													// The interval arrives as a string and gets three
													// zeros appended, so "30" is stored as "30000".
													map.put("APPINTERVAL", resultJSON.getJSONObject("resData").getString("appinterval") + "000");
													map.put("FIRSTOPEN", false);
													// Read from the button, not from rememberChecked;
													// the two agree because the click listener keeps
													// them in step.
													map.put("RememberMe", rememberCheckBox.isChecked());
													map.put("PW_SESSION", resultJSON.getJSONObject("resData").getString("pw_session"));
													Prefs.putAll(context, map);
													AppConfig.userName = resultJSON.getJSONObject("resData").getString("mode");
													Intent intent = new Intent(context, MenuActivity.class);
													// The menu starts in a new task with SINGLE_TOP, and
													// finish() removes this form so back navigation does
													// not return to it.
													intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
													startActivity(intent);
													finish();
													progressDialog.cancel();
													break;
												case "401":
													Toast.makeText(context, getResources().getString(R.string.login_account_not_activated), Toast.LENGTH_SHORT).show();
													progressDialog.cancel();
													break;
												case "403":
													Toast.makeText(context, getResources().getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
													progressDialog.cancel();
													break;

												// Any unlisted resCode falls into the same branch as
												// 500.
												default:
												case "500":
													Toast.makeText(context, getResources().getString(R.string.login_fail_internal_server), Toast.LENGTH_SHORT).show();
													progressDialog.cancel();
													break;
											}
										} catch (Exception e) {
											((LoginActivity) context).runOnUiThread(new Runnable() {
												public void run() {
													progressDialog.dismiss();
													Toast.makeText(context, getResources().getString(R.string.login_fail_internal_server), Toast.LENGTH_SHORT).show();
												}
											});
										}
									}
								});
							}
						}

					}
				});
			}
			if (forgetPassTextView != null) {
				forgetPassTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ResetPasswordActivity.class);
						startActivity(intent);
					}
				});
			}
			if (signUpTextView != null) {
				signUpTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Locale locale = LocaleManager.applyLocale(activity);
						// Hong Kong Chinese is sent as Locale.TAIWAN; the locale's underscore
						// becomes a hyphen, so en_US yields lang=en-US and zh_HK yields
						// lang=zh-TW.
						if (locale.equals(new Locale("zh", "hk")))
							locale = Locale.TAIWAN;
						String url = String.format("%ssite/register?appId=%s&lang=%s", "https://app.example/", AppConfig.modelCode, locale.toString().replace("_", "-"));
						Intent intent = new Intent(context, WebViewActivity.class);
						intent.putExtra("url", url);
						startActivity(intent);
					}
				});
			}
			if (btn_back != null) {
				btn_back.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Undoes the focus state by hand: shows the logo, slides the form back,
						// hides the keyboard and clears both fields' focus, which fires their
						// focus listeners.
						logoIcon.setVisibility(View.VISIBLE);
						animateLayout(loginLayout, false);
						if (v != null) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						}
						usernameField.clearFocus();
						passwordField.clearFocus();
					}
				});
			}
			// Only a remembered login prefills the username; the password field is left empty.
			if (rememberCheckBox.isChecked()) {
				usernameField.setText(savedUsername);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the token is requested again each time the screen returns, on
		// top of the request made in onCreate.
		fetchToken();
		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.accent));
	}

	private void fetchToken() {
		// Obtain the GCM registration token in the background, reusing a stored one when available
		new AsyncTask() {
			@Override
			protected final Object doInBackground(Object... params) {
				try {
					// Assigns the shared field directly; on IOException the previous value, null
					// on a first run, is kept.
					token = InstanceID.getInstance(context).getToken(Sender, "GCM");
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute(new Object());
	}

	/**
	 * Binds the same listener to each text field; the logo, form layout and back button are
	 * captured so the listener can toggle them.
	 */
	private void attachFocusListener(ImageView appIcon, LinearLayout viewGroup, EditText editText, ImageButton imageButton) {
		final ImageView logoIcon = appIcon;
		final LinearLayout loginLayout = viewGroup;
		final ImageButton btn_back = imageButton;

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// First focus gain: hides the logo, shows the back button and slides the form up.
				if (!focusHeld) {
					logoIcon.setVisibility(View.INVISIBLE);
					btn_back.setVisibility(View.VISIBLE);
					animateLayout(loginLayout, true);
				}

				// Re-checks both fields after the change; if neither has focus the form returns
				// and focusHeld resets, otherwise focusHeld stays true so a switch between the
				// fields skips the block above.
				if (!usernameField.isFocused() && !passwordField.isFocused()) {
					focusHeld = false;
					logoIcon.setVisibility(View.VISIBLE);
					btn_back.setVisibility(View.INVISIBLE);
					animateLayout(loginLayout, false);

				} else {
					focusHeld = true;
				}
			}
		});
	}

	/**
	 * Starts a separate 1000 ms translationY animation on every child of the layout. When
	 * hintDisplayed is true each child moves from 0 up by a third of the screen height, e.g.
	 * -633.6 px on a 1920 px display; when false it animates 0 to 0, which snaps children back to
	 * their layout position.
	 */
	public final void animateLayout(LinearLayout viewGroup, boolean hintDisplayed) {
		final int childCount = viewGroup.getChildCount();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int displayHeight = displayMetrics.heightPixels;
		ObjectAnimator animator = null;
		for (int i = 0; i < childCount; i++) {
			View child = viewGroup.getChildAt(i);

			if (hintDisplayed)
				animator = ObjectAnimator.ofFloat(child, "translationY", 0, -displayHeight * 0.33f);
			if (!hintDisplayed)
				animator = ObjectAnimator.ofFloat(child, "translationY", 0, 0f);
			animator.setDuration(1000);
			animator.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// autofill the returned account
		if (requestCode == 99 && resultCode == RESULT_OK && usernameField != null && passwordField != null) {
			final String username = data.getStringExtra("USERNAME");
			usernameField.setText(username);
			passwordField.setText("");
		}
	}
}
