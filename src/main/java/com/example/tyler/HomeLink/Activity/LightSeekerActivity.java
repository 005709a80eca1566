/*
 * Screen for one light device: it lets the user switch the light on or off, pick a hue (colour
 * lights) or a white level (white lights) on a SeekArc, set brightness with a SeekBar, rename the
 * device and open a scheduler fragment. onCreate finds the device by the DEVICEID extra, wires
 * every view and listener, then reads device.kind to set colorMode. The arc listener writes red,
 * green, blue and whiteValue, and sendColor later reads them with the seek bar progress to build a
 * hex command string. All network calls go through ApiClient with the shared AQuery instance, and
 * the power icon and title label change only from server replies.
 */
package com.example.tyler.HomeLink.Activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.tyler.HomeLink.Layout_Tools.ArcChangeListener;
import com.example.tyler.HomeLink.Layout_Tools.SeekArc;
import com.example.tyler.HomeLink.ajax.JsonCallback;
import com.example.tyler.HomeLink.common.ApiClient;
import com.example.tyler.HomeLink.device.SimpleSchedulerFragment;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.example.tyler.HomeLink.device2.OnOffStatus;
import com.example.tyler.HomeLink.device2.LightDevice;
import com.example.tyler.HomeLink.device2.LightKind;
import com.example.tyler.HomeLink.device2.LightSubDevice;
import com.example.tyler.HomeLink.device2.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

import hk.com.hundredpercent.HomeLink.R;

public class LightSeekerActivity extends AppCompatActivity implements View.OnClickListener {
	Context context;
	LightSeekerHolder views;
	
	AQuery query;
	
	EditText nameEdit;
	private Bundle extras;
	/**
	 * paddingUnit is in dp; onCreate multiplies it by the screen density to get pixels for the
	 * seek bar and its layout.
	 */
	private int startAngle = 45, defaultProgress = 50, paddingUnit = 15;
	/**
	 * isScheduleShown tells the back button and back key whether to hide the scheduler or finish;
	 * hasColorChanged decides on each arc tap whether the white field is sent.
	 */
	boolean isScheduleShown = false, hasColorChanged = false;
	private float density;
	/**
	 * Order matches the views.buttons slots filled in onCreate; onClick dispatches on these same
	 * ids.
	 */
	private int[] buttonIds = {R.id.light_btn1, R.id.light_btn2};

	private LightSubDevice endpoint;
	LightDevice device;
	/**
	 * red, green and blue stay in 0..255 (arc hue mapping or presets); whiteValue is the raw arc
	 * progress on a white light, maxProgress after the white preset, or 0 on a colour light.
	 */
	int red, green, blue, whiteValue;
	/**
	 * Used as the seek bar maximum and the white preset; formatLevel scales to the same 22222.
	 */
	int maxProgress = 22222;
	boolean colorMode;
	
	/**
	 * Scales a 0..255 channel to 0..22222 and prints four uppercase hex digits, truncating the
	 * fraction: 255 gives 22222 = "56CE", 128 gives 11154 = "2B92". The 16-bit mask keeps the
	 * result at four digits.
	 */
	private static String formatLevel(int level) {
		int scaled = 0xFFFF & (int)(level / 255.0f * 22222.0f);
		return String.format("%04X", scaled);
	}
	
	/**
	 * Masks to 16 bits before formatting, so 11111 gives "2B67" and -1 gives "FFFF".
	 */
	private static String toHex4(int i) {
		return String.format("%04X", 0xFFFF & i);
	}

	/**
	 * Toggles the first sub-device: the local status is flipped before the request, so the icon
	 * shown after a successful reply is the new state.
	 */
	private View.OnClickListener powerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			endpoint = device.subDevices.get(0);
			
			boolean lastStatus = endpoint.status==OnOffStatus.DEVICE_STATUS_ON;
			
			// "00" is sent when the light was on, "01" when it was off.
			String cmd = lastStatus?"00":"01";
			endpoint.status = lastStatus?OnOffStatus.DEVICE_STATUS_OFF:OnOffStatus.DEVICE_STATUS_ON;

			ApiClient.setControl(query, device.id, endpoint.index, cmd, new JsonCallback(context, false){
				public void handleResponse(String url, JSONObject json, AjaxStatus status) {
					super.handleResponse(url, json, status);
					
					try {
						// The icon changes only when checkResponse accepts the reply; a
						// JSONException from it is printed and the icon keeps its old image.
						if (ApiClient.checkResponse(json)) {
							json.toString();
							updatePowerIcon();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				};
			});
		}
	};

	/**
	 * Needs endpoint to be set, which onCreate does before wiring the power button.
	 */
	final void updatePowerIcon() {
		if(endpoint.status == OnOffStatus.DEVICE_STATUS_ON){
			views.powerButton.setImageResource(R.drawable.wl_on);
		} else {
			views.powerButton.setImageResource(R.drawable.wl_off);
		}
	}
	
	/**
	 * Builds "02" followed by fixed-width fields. With isColor, keepStatus is ignored and five
	 * fields follow: scaled RGB, brightness, white (22 chars). Without it, keepStatus sends FFFF
	 * for each RGB field, then brightness and FFFF for white; otherwise scaled RGB then eight F
	 * digits. Example: red 255, green and blue 0, progress 11111, white 0 gives
	 * "0256CE000000002B670000".
	 */
	public final void sendColor(boolean isColor, boolean keepStatus) {
		String cmd;
		
		if(isColor){
			StringBuilder sb = new StringBuilder();
			sb.append("02");
			sb.append(formatLevel(red));
			sb.append(formatLevel(green));
			sb.append(formatLevel(blue));
			sb.append(toHex4(views.seekBar.getProgress()));
			sb.append(toHex4(whiteValue));
			cmd = sb.toString();
		}else {
			if(keepStatus) {
				StringBuilder sb = new StringBuilder();
				sb.append("02");
				sb.append("FFFFFFFFFFFF");
				sb.append(toHex4(views.seekBar.getProgress()));
				sb.append("FFFF");
				cmd = sb.toString();
			}else {
				StringBuilder sb = new StringBuilder();
				sb.append("02");
				sb.append(formatLevel(red));
				sb.append(formatLevel(green));
				sb.append(formatLevel(blue));
				sb.append("FFFFFFFF");
				cmd = sb.toString();
			}
		}

		// The reply is not checked; any exception from the cast or from a null reply is printed
		// and ignored.
		ApiClient.setCommandValueN(query, device.id, cmd, new AjaxCallback() {
			public void callback(String url, Object object, AjaxStatus status) {
				JSONObject json = (JSONObject) object;
				try {
					json.toString();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Hides the main layout, shows the frame and loads a new fragment with DEVICEID from the
	 * device plus SubID and APPINTERVAL taken from the launching intent's extras.
	 */
	public final void openScheduler() {
		isScheduleShown = true;
		views.frameLayout.setVisibility(View.VISIBLE);
		views.mainLayout.setVisibility(View.GONE);
		SimpleSchedulerFragment fragment = new SimpleSchedulerFragment();
		
		Bundle args = new Bundle();
		args.putString("DEVICEID", device.id);
		args.putString("SubID", extras.getString("SubID"));
		args.putString("APPINTERVAL", extras.getString("APPINTERVAL"));
		fragment.setArguments(args);
		
		// The transaction is added to the back stack, but onBackPressed never calls the
		// superclass, so closeScheduler only swaps visibility and leaves the fragment in place.
		getFragmentManager().beginTransaction().replace(R.id.light_scheduler, fragment).addToBackStack(null).commit();
	}
	
	public final void closeScheduler() {
		isScheduleShown = false;
		views.frameLayout.setVisibility(View.GONE);
		views.mainLayout.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onBackPressed() {
		if(isScheduleShown) {
			closeScheduler();
		} else {
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.light_btn1:
			// Preset for full white with no colour. maxProgress (22222) is the top of the
			// device range.
			red = green = blue = 0;
			whiteValue = maxProgress;
			// isColor is true, so this sends three "0000" colour fields, the current brightness
			// and "56CE" for white.
			sendColor(true, true);
			hasColorChanged = false;
			break;
		case R.id.light_btn2:
			openScheduler();
			break;
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		density = context.getResources().getDisplayMetrics().density;
		setContentView(R.layout.activity_light_seeker);
		extras = getIntent().getExtras();
		// Expects a DEVICEID extra whose device is a LightDevice; the cast and later device reads
		// rely on that.
		device = (LightDevice) DeviceManager.findDevice(extras.getString("DEVICEID"));
		views = new LightSeekerHolder(this);
		query = new AQuery(this);
		// With density 2.0 this is 30 px: the layout gets 60 px left padding, the seek bar 45 px
		// left and 75 px right.
		int paddingInPx = (int) (paddingUnit * density);
		views.seekBarLayout = ((RelativeLayout) findViewById(R.id.seekbar_layout));
		views.nameText = ((TextView) findViewById(R.id.light_name));
		views.nameText.setText(device.title);
		views.nameText.setOnClickListener(nameClickListener);
		views.idText = ((TextView) findViewById(R.id.light_id));
		views.idText.setText("Id : " + device.id);
		views.seekBarLayout.setPadding(paddingInPx * 2, 0, 0, 0);
		views.buttonLayout = ((LinearLayout) findViewById(R.id.btn_layout));
		views.frameLayout = ((FrameLayout) findViewById(R.id.light_scheduler));
		views.mainLayout = ((LinearLayout) findViewById(R.id.light_seeker_main));
	    views.seekBar = ((SeekBar) findViewById(R.id.seekbar));
	    if (views.seekBar != null) {
	    	views.seekBar.setMax(this.maxProgress);
	    	// Starts at the midpoint, 11111.
	    	views.seekBar.setProgress(this.maxProgress / 2);
	    }
	    ViewTreeObserver vto2 = views.seekBar.getViewTreeObserver();
	    // Scales the wl_drag bitmap to a square 9% of the screen width (97 px on a 1080 px screen)
	    // and sets it as the thumb; this listener is not removed, so it runs on every layout pass.
	    vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	    	@SuppressWarnings("deprecation")
			@Override
	    	public void onGlobalLayout() {
	    		Bitmap bit = ((BitmapDrawable) getResources().getDrawable(R.drawable.wl_drag)).getBitmap();
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int intrinsicSize = (int)(dm.widthPixels*0.09f);
				Bitmap drawableBitmap = Bitmap.createScaledBitmap(bit, intrinsicSize, intrinsicSize, true);
				Drawable drawable = new BitmapDrawable(getResources(), drawableBitmap);
				drawable.setBounds(0, 0, 0 + drawable.getIntrinsicWidth(), 0 + drawable.getIntrinsicHeight());
				views.seekBar.setThumb(drawable);
	    	}
	    });
		views.backButton = ((ImageView) findViewById(R.id.backBtn));
		// Assumes views.buttons has at least as many slots as buttonIds.
		for (int i = 0; i < this.buttonIds.length; i++) {
			views.buttons[i] = ((ImageButton) findViewById(this.buttonIds[i]));
			views.buttons[i].setOnClickListener(this);
		}
		
	    // Grey gradient track with 20 px rounded corners, bounded to 50 px high.
	    LinearGradient test = new LinearGradient(0.f, 0.f, 500.f, 500.f, 0xFF888888, 0xFFCCCCCC, Shader.TileMode.CLAMP);
	    ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(new float[] { 20, 20, 20, 20, 20, 20, 20, 20 }, null, null));
	    shape.getPaint().setShader(test);
	    Rect rect = shape.getBounds();
	    shape.setBounds(rect.left, 0, rect.right, 0 + 50);
	    if (views.seekBar != null) views.seekBar.setProgressDrawable(shape);
		views.seekArc = ((SeekArc) findViewById(R.id.SeekArc));
		views.seekBar.setPadding((int)(paddingInPx * 1.5f), 0,  (int)(paddingInPx * 2.5f), 0);
		views.powerButton = ((ImageView) findViewById(R.id.light_powerBtn));
		// A device with no sub-devices makes get(0) throw; finish() only schedules closing, so the
		// rest of onCreate still runs.
		try
	    {
			endpoint = device.subDevices.get(0);
			updatePowerIcon();
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    	finish();
	    }
		views.powerButton.setOnClickListener(powerClickListener);
		
		if(views.backButton != null)
	    {
			views.backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(isScheduleShown) {
						closeScheduler();
					} else {
						finish();
					}
				}
			});
	    }
		
		views.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Brightness is sent once per drag, when the finger lifts, in the keepStatus
				// layout.
				sendColor(false, true);
			}

		});
		
		views.seekArc.setOnSeekArcChangeListener(new ArcChangeListener(){
			@Override
			public void onArcTap() {
				// The first tap after light_btn1, or after the activity opens, sends the full
				// colour command including white. On a colour light, later taps send only the
				// RGB fields until light_btn1 resets the flag; a white light always sends the
				// full command, which carries its white level.
				sendColor(!colorMode || !hasColorChanged, false);
				// Set after the send so the first tap still carries the white field.
				hasColorChanged = true;
			}

			@Override
			public void onArcProgress(int p) {
				// On a colour light the arc progress walks a hue wheel in six 256-step segments;
				// for example p = 300 falls in 256..511, giving red 255 - 44 = 211, green 255,
				// blue 0. Progress of 1536 or more leaves the channels unchanged.
				if(colorMode){
					if(colorMode) whiteValue = 0;
					if (!colorMode){
						red = green = blue = 0;
					} else if (p < 256) {
						red = 255;
						green = p % 256;
						blue = 0;
					} else if (p < 512) {
						green = 255;
						red = 255 - p % 256;
						blue = 0;
					} else if (p < 768) {
						green = 255;
						blue = p % 256;
						red = 0;
					} else if (p < 1024) {
						blue = 255;
						red = 0;
						green = 255 - p % 256;
					} else if (p < 1280) {
						red = p % 256;
						green = 0;
						blue = 255;
					} else if (p < 1536) {
						red = 255;
						green = 0;
						blue = 255 - p % 256;
					}
				}else {
					// On a white light the arc progress goes straight into the white field; toHex4
					// masks it to 16 bits.
					whiteValue = p;
				}
			}
        });
		
		// Only these two kinds set colorMode; any other kind keeps it false and leaves the button
		// layout as inflated. White lights hide the white preset button and zero the colour
		// channels.
		switch(device.kind){
		case LightKind.whiteKind:
			colorMode = false;
			views.seekArc.setColorMode(false);
			views.buttonLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.light_btn1).setVisibility(View.GONE);
			red = green = blue = 0;
			break;
		case LightKind.colorKind:
			colorMode = true;
			views.seekArc.setColorMode(true);
			views.buttonLayout.setVisibility(View.VISIBLE);
			whiteValue = 0;
			break;
		}
	    
	  	views.seekArc.setProgress(0);
		ViewTreeObserver vto = views.seekArc.getViewTreeObserver();
		// Sizes the arc and power button from the display width: with 1080 px the arc is 135 px
		// wide with 135 px padding, and the button is 135 px square.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewGroup.LayoutParams layoutParams = views.powerButton.getLayoutParams();
				
				int width=getWindow().getWindowManager().getDefaultDisplay().getWidth();
				layoutParams.height = width;

				views.topView = ((RelativeLayout)findViewById(R.id.light_seek_topView));
				views.topView.setBackgroundColor(getResources().getColor(R.color.accent));

				views.seekArc.setArcWidth(width / 8);
				views.seekArc.setPadding(width / 8, width / 8, width / 8, width / 8);
				
				views.powerButton.getLayoutParams().height = (width / 8);
				views.powerButton.getLayoutParams().width = (width / 8);
				
				// The listener removes itself after its first run; removeOnGlobalLayoutListener
				// only exists from API 16, so older devices use the deprecated name.
				if (Build.VERSION.SDK_INT > 15) views.seekArc.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else views.seekArc.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}

	/**
	 * Opens a rename dialog prefilled with the current label and the cursor at its end.
	 */
	public View.OnClickListener nameClickListener = new View.OnClickListener(){
		public void onClick(View view) {
			LayoutInflater li = (LayoutInflater)  getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View renameDialogView = li.inflate(R.layout.renamedialog, null);
			nameEdit = (EditText) renameDialogView.findViewById(R.id.rename_title); 
			nameEdit.setText(query.id(R.id.light_name).getText());
			nameEdit.setCursorVisible(true);
			nameEdit.setSelection(query.id(R.id.light_name).getText().length());
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(LightSeekerActivity.this, R.style.AlertDialogCustom);
    		alertDialog.setView(renameDialogView);
    		alertDialog.setTitle(getResources().getString(R.string.deviceDetail_changeTitle_title));
    		alertDialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
    			@SuppressLint("StringFormatInvalid") 
    			public void onClick(DialogInterface dialog, int which) {
    				// Nothing happens on OK without a network connection.
    				if (ApiClient.isNetworkAvailable(context)) {
    					String inputName = nameEdit.getText().toString();
				    	// device.title takes the raw input before the empty check, newline removal
				    	// and length check.
				    	device.title = inputName;
				    	
				    	// Empty input stops here; otherwise newlines are stripped and anything
				    	// over 20 characters shows an error dialog instead of sending.
				    	if (!"".equals(inputName)) {
				    		inputName = inputName.replaceAll("\\r|\\n", "");
				    		if (inputName.length() > 20) {
				    			AlertDialog.Builder alertDialog = new AlertDialog.Builder(LightSeekerActivity.this);
				    			alertDialog.setTitle(String.format(getString(R.string.deviceDetail_changeTitle_error), 20));
				    			alertDialog.setNegativeButton(R.string.OK,
				    					new DialogInterface.OnClickListener() {
				    						public void onClick(DialogInterface dialog, int id) {
				    							dialog.cancel();
				    						}
				    					});
				    			alertDialog.show();
				        		return;
				    		} else {
				    			ApiClient.setDeviceTitle(query, AppConfig.sessionToken, device.id, inputName, new AjaxCallback<JSONObject>(){
				    				public void callback(String url, JSONObject json, AjaxStatus status) {
				    					try {
				    						// The label is updated from resData.title in the
				    						// reply, not from the typed text; any exception shows
				    						// its message in a toast.
				    						if (ApiClient.checkResponse(json)) {
				    							JSONObject resDataObj = json.getJSONObject("resData");
				    							String newTitle = resDataObj.getString("title");
				    							views.nameText.setText(newTitle);
				    						}
				    						return;
				    					} catch (Exception e) {
				    						Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
				    					}
				    				}
				    			});
				    		}
				    	}
    				}
    			}
    		});
    		alertDialog.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.cancel();
    			}
    		});
    		alertDialog.show();
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume(); 
		// Reset on every resume, so the window background is white each time the screen returns.
		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.white));
	}
	
}
