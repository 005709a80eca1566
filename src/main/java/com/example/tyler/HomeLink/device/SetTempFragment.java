/*
 * Shows a device's temperature reading and lets the user set a lower and upper alarm bound on a
 * two-thumb arc. onCreateView wires the views and fetches the current reading and the stored
 * bounds. A Runnable then re-fetches the reading every 15 seconds once onAttach or onResume has
 * scheduled it. Releasing a thumb writes the bounds into the shared Device and saves them as two
 * chained requests: the upper bound first, then the lower one from that request's callback. Raw
 * values are offset by 40, so a stored 65 shows as 25 °C, and the static internalMode picks the
 * internal or external pair.
 */
package com.example.tyler.HomeLink.device;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.example.tyler.HomeLink.Layout_Tools.DualSeekArc;
import com.example.tyler.HomeLink.Layout_Tools.SeekArcListener;
import com.example.tyler.HomeLink.common.ApiClient;
import com.example.tyler.HomeLink.device2.Device;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.example.tyler.HomeLink.schedule.request.Observer;
import com.example.tyler.HomeLink.schedule.request.UdpSender;
import com.example.tyler.HomeLink.ajax.ProgressDialogs;

import hk.com.hundredpercent.HomeLink.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class SetTempFragment extends BaseFragment {
	Device device;
	final String    tag;
	AQuery          query;
	Context		    context;
	TempViews	    views;
	ShapeDrawable	lowerThumb;
	ShapeDrawable   upperThumb;
	/**
	 * Set when the user drags a thumb and cleared on release; while it is set the refresh task
	 * skips polling, so a server value does not overwrite a drag in progress.
	 */
	boolean         dirty;
	Boolean editing;
	/**
	 * Static, so every instance shares it; it selects whether the internal or the external reading
	 * and trigger pair are shown and saved.
	 */
	static Boolean 	internalMode = true;
	/**
	 * Static flag meaning the upper bound was just sent and the lower bound still has to follow;
	 * responseCallback reads and clears it.
	 */
	static Boolean 	saving = false;
	private UdpSender deviceEvents = null;

	private Observer listener = new Observer() {
	};
	
	public SetTempFragment() {
		this.tag        = this.getClass().getSimpleName();
		this.dirty      = false;
		this.editing    = false;
	}
	
    /**
     * Maps an arc value to a thumb color by linear blending: 0 to 60 blends from the first to the
     * second RGB column, and above 60 up to 120 from the second to the third. For example, 30
     * gives red = 0x2a + 0.5 × (0xfc − 0x2a) = 42 + 105 = 147. Values outside 0..120 match neither
     * branch and return 0, which Color treats as fully transparent.
     */
    private static int colorForTemp(int temp) {
		int color = 0x0000;
		int[] r = {0x2a, 0xfc, 0xfc};
		int[] g = {0xb2, 0xff, 0x54};
		int[] b = {0xff, 0x64, 0x5B};

		if(temp >= 0 && temp <= 60) {
			// Increment from blue to yellow.
			int red = (r[0] + (int)(((float)temp / 60.0f) * (r[1] - r[0])));
			int green = (g[0] + (int)(((float)temp / 60.0f) * (g[1] - g[0])));
			int blue = (b[0] + (int)(((float)temp / 60.0f) * (b[1] - b[0])));
			color =  Color.argb(0xff, red, green, blue);
		}

		if(temp > 60 && temp <= 120) {
			// Increment from yellow to pink.
			int red = (r[2] - (int)(((float)(r[2] - r[1]) * ((120 - temp)/60.0f))));
			int green = (g[2] - (int)(((float)(g[2] - g[1]) * ((120 - temp)/60.0f))));
			int blue = (b[2] - (int)(((float)(b[2] - b[1]) * ((120 - temp)/60.0f))));
			color =  Color.argb(0xff, red, green, blue);
		}
		return color;
	}

	/**
	 * Swaps the button icon between tick and pen and enables the arc only while editing, then
	 * re-applies each thumb's current progress to the arc.
	 */
	private void setEditMode(boolean isEditing) {
		editing = isEditing;

		if(editing) {
			views.editButton.setImageDrawable(getResources().getDrawable(R.drawable.tick_small));
		} else {
			views.editButton.setImageDrawable(getResources().getDrawable(R.drawable.pen_green));
		}
		views.seekArc.setEnabled(editing);
		views.seekArc.setProgress(views.seekArc.getProgress(1), "1");
		views.seekArc.setProgress(views.seekArc.getProgress(2), "2");
	}
	
	/**
	 * Re-posts itself 15 seconds after each run, so a single post keeps polling going; if the
	 * network check fails it does not re-post, and polling waits for onAttach or onResume to post
	 * it again.
	 */
	Runnable refreshTask    = new Runnable() {
		@Override
		public final void run() {
			if(ApiClient.isNetworkAvailable(context)) {
				// The do-while(false) lets break skip the load while still reaching the edit-mode
				// reset and the re-post below.
				do {
					/*
					 * Skip polling while the user is dragging the arc.
					 */
					if(dirty) break;
					if(!active) break;

					loadFeverData();
				} while (false);
				if(!active) setEditMode(false);

				// Removing before posting avoids stacking a second pending copy of the task.
				AQUtility.removePost(refreshTask);
				AQUtility.postDelayed(refreshTask, 15000L);
			}
		}
	};

	/**
	 * Fetches the packed reading, stores it in the shared Device, then updates the labels and arc
	 * inside runOnUiThread because these are view changes.
	 */
	final void loadFeverData() {
		ApiClient.getDeviceFeverDetails(query, device.id, new AjaxCallback<JSONObject>() {
		    @Override
		    public final void callback(String url, JSONObject response, AjaxStatus status) {
			    try {
					if(ApiClient.checkResponse(response)) {
						JSONObject temp = response.getJSONObject("resData").getJSONObject("deviceFeverData");
						temp.toString();
						// F packs both readings: the part above the last four digits is internal
						// and the last four digits are external. For example, 650062 gives
						// internal 65 and external 62, shown as 25.0 and 22.0 °C after the 40
						// offset.
						int feverValue = temp.getInt("F");
						device.internalReading = feverValue / 10000;
						device.externalReading = feverValue % 10000 ;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								float fever;
								float lowerTemp;
								float upperTemp;

								if(internalMode) {
									fever = device.internalReading - 40;
									lowerTemp = device.internalTriggerBelow - 40;
									upperTemp = device.internalTriggerAbove - 40;
								} else {
									fever = device.externalReading - 40;
									lowerTemp = device.externalTriggerBelow - 40;
									upperTemp = device.externalTriggerAbove - 40;
								}

								views.tempText.setText(Float.toString(fever) + "\u02daC");
								views.lowerBondText.setText(Float.toString(lowerTemp) + "\u02daC");
								views.upperBondText.setText(Float.toString(upperTemp) + "\u02daC");
								views.seekArc.setProgress(device.internalTriggerAbove, "2");
								views.seekArc.setProgress(device.internalTriggerBelow, "1");
								// Any displayed value above 200 replaces the number with N/A.
								if(fever > 200){
									views.tempText.setText("N/A");
								}
							}
						});
					}
				} catch (Exception e) {
					// On any parse or response failure both readings fall back to 255 (2550255 /
					// 10000 and 2550255 % 10000), which becomes 215 after the offset and so
					// displays N/A.
					device.internalReading = 2550255 / 10000;
					device.externalReading = 2550255 % 10000;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							float fever;
							float lowerTemp;
							float upperTemp;

							if(internalMode) {
								fever = device.internalReading - 40;
								lowerTemp = device.internalTriggerBelow - 40;
								upperTemp = device.internalTriggerAbove - 40;
							} else {
								fever = device.externalReading - 40;
								lowerTemp = device.externalTriggerBelow - 40;
								upperTemp = device.externalTriggerAbove - 40;
							}
							views.tempText.setText(Float.toString(fever) + "\u02daC");
							views.lowerBondText.setText(Float.toString(lowerTemp) + "\u02daC");
							views.upperBondText.setText(Float.toString(upperTemp) + "\u02daC");
							views.seekArc.setProgress(device.internalTriggerAbove, "2");
							views.seekArc.setProgress(device.internalTriggerBelow, "1");
							if(fever > 200){
								views.tempText.setText("N/A");
							}
						}
					});
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Both save requests share this callback. With saving set, it is answering the upper-bound
	 * save and sends the lower bound with itself as callback; saving is then cleared, so the
	 * second reply shows the saved toast. A failed check shows setFail and leaves saving as it
	 * was.
	 */
	AjaxCallback<JSONObject> responseCallback = new AjaxCallback<JSONObject>() {
		@Override
		public final void callback(final String url, final JSONObject json, final AjaxStatus status){
			try {
				if(ApiClient.checkResponse(json)){
					if(saving.equals(true)) {
						new StringBuilder("Set: ").append(json.toString());
						if (internalMode) {
							ApiClient.setUserDependentData(query, device.id, "F_INTERNAL_TRIGGER_BELOW", Integer.toString(device.internalTriggerBelow), responseCallback);
						} else {
							ApiClient.setUserDependentData(query, device.id, "F_EXTERNAL_TRIGGER_BELOW", Integer.toString(device.externalTriggerBelow), responseCallback);
						}
					} else {
						Toast.makeText(context, R.string.SettingSaved, Toast.LENGTH_SHORT).show();
					}
					saving = false;
				} else {
					Toast.makeText(context, R.string.setFail, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				new StringBuilder("device toogle failed. msg : ").append(e.getLocalizedMessage());
			} catch (Exception e) {
				new StringBuilder("device toogle failed. msg : ").append(e.getMessage());
			}
		}
	};

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View    view    = inflater.inflate(R.layout.fragment_set_temp, container, false);
		
		context = getContext();
		query   = new AQuery(context);
		device  = DeviceManager.findDevice(getArguments().getString("deviceID"));
		views           = new TempViews();
		views.tempText      = (TextView)     view.findViewById(R.id.temp);
		views.lowerBondText = (TextView)     view.findViewById(R.id.lower_bond);
		views.upperBondText = (TextView)     view.findViewById(R.id.upper_bond);
		views.editButton    = (ImageButton) view.findViewById(R.id.edit_Temp);
		views.seekArc       = (DualSeekArc)  view.findViewById(R.id.temp_DualSeekArc);

		//initialize views.seekArc
		views.seekArc.setProgress(120, "2");
		views.seekArc.setProgress(0, "1");
		views.seekArc.setProgressWidth(41);
		views.seekArc.setArcWidth(40);
		views.seekArc.setEnabled(false);
		views.seekArc.setTouchInSide(true);
		lowerThumb = new ShapeDrawable(new OvalShape());
		upperThumb = new ShapeDrawable(new OvalShape());
		lowerThumb.setIntrinsicHeight(50);
		lowerThumb.setIntrinsicWidth(50);
		lowerThumb.setBounds(new Rect(-50, -50, 50, 50));
		upperThumb.setIntrinsicHeight(50);
		upperThumb.setIntrinsicWidth(50);
		upperThumb.setBounds(new Rect(-50, -50, 50, 50));

		lowerThumb.getPaint().setColor(SetTempFragment.colorForTemp(views.seekArc.getProgress(1)));
		views.seekArc.setThumbDrawable(lowerThumb, "1");
		upperThumb.getPaint().setColor(SetTempFragment.colorForTemp(views.seekArc.getProgress(2)));
		views.seekArc.setThumbDrawable(upperThumb, "2");

		views.seekArc.setOnSeekArcChangeListener(new SeekArcListener() {
			@Override
			public final void onProgressChanged(boolean fromUser) {
				int lowerValue = views.seekArc.getProgress(1);
				int upperValue = views.seekArc.getProgress(2);
				String lowerMsg = String.valueOf(lowerValue - 40) + " \u2103";
				String upperMsg = String.valueOf(upperValue - 40) + " \u2103";

				views.lowerBondText.setText(lowerMsg);
				views.upperBondText.setText(upperMsg);

				/*
				 * Recolor the thumbs to match the new values.
				 */
				lowerThumb.getPaint().setColor(SetTempFragment.colorForTemp(views.seekArc.getProgress(1)));
				views.seekArc.setThumbDrawable(lowerThumb, "1");
				upperThumb.getPaint().setColor(SetTempFragment.colorForTemp(views.seekArc.getProgress(2)));
				views.seekArc.setThumbDrawable(upperThumb, "2");

				if (fromUser) {
					dirty = true;
				}
			}

			@Override
			public final void onStopTrackingTouch() {
				if(internalMode) {
					device.internalTriggerBelow = views.seekArc.getProgress(1);
					device.internalTriggerAbove = views.seekArc.getProgress(2);
				} else {
					device.externalTriggerBelow = views.seekArc.getProgress(1);
					device.externalTriggerAbove = views.seekArc.getProgress(2);
				}
				saving = true;
				if(internalMode) {
					ApiClient.setUserDependentData(query, device.id, "F_INTERNAL_TRIGGER_ABOVE", Integer.toString(device.internalTriggerAbove), responseCallback);
				} else {
					ApiClient.setUserDependentData(query, device.id, "F_EXTERNAL_TRIGGER_ABOVE", Integer.toString(device.externalTriggerAbove), responseCallback);
				}

				// Clearing dirty lets the next refresh poll again.
				dirty = false;
			}
		});
		views.editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				setEditMode(!editing);
			}
		});

		loadFeverData();
		// Loads the stored bounds: typeCode 18 reads both pairs, 08 only the internal pair and 14
		// only the external pair, so any other code keeps whatever values the Device already held.
		ApiClient.getUserDependentData(query, device.id,(new AjaxCallback<JSONObject>() {
			@Override
			public final void callback(String url, JSONObject object, AjaxStatus status) {
				try {
					new StringBuilder("Get: ").append(object.toString());
					if(ApiClient.checkResponse(object)) {
						JSONObject temp = object.getJSONObject("resData");
						if(device.typeCode.equals("18") || device.typeCode.equals("08")){
							device.internalTriggerBelow = temp.getInt("F_INTERNAL_TRIGGER_BELOW");
							device.internalTriggerAbove = temp.getInt("F_INTERNAL_TRIGGER_ABOVE");
						}
						if(device.typeCode.equals("18") || device.typeCode.equals("14")){
							device.externalTriggerBelow = temp.getInt("F_EXTERNAL_TRIGGER_BELOW");
							device.externalTriggerAbove = temp.getInt("F_EXTERNAL_TRIGGER_ABOVE");
						}
						float fever;
						float lowerTemp;
						float upperTemp;

						if(internalMode) {
							fever = device.internalReading - 40;
							lowerTemp = device.internalTriggerBelow - 40;
							upperTemp = device.internalTriggerAbove - 40;
						} else {
							fever = device.externalReading - 40;
							lowerTemp = device.externalTriggerBelow - 40;
							upperTemp = device.externalTriggerAbove - 40;
						}

						views.tempText.setText(Float.toString(fever) + "\u02daC");
						views.lowerBondText.setText(Float.toString(lowerTemp) + "\u02daC");
						views.upperBondText.setText(Float.toString(upperTemp) + "\u02daC");
						views.seekArc.setProgress(device.internalTriggerAbove, "2");
						views.seekArc.setProgress(device.internalTriggerBelow, "1");
						if(fever > 200){
							views.tempText.setText("N/A");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}}).progress(ProgressDialogs.create(context)));
		
		return view;
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		
		// Stops polling and leaves edit mode, so the arc is locked when the fragment comes back.
		AQUtility.removePost(refreshTask);
		setEditMode(false);
	}
	
	@Override
	public final void onAttach(Context activity) {
		super.onAttach(activity);
		
		AQUtility.removePost(refreshTask);
		AQUtility.postDelayed(refreshTask, 15000L);
	}
	
	@Override
	public final void onResume() {
		super.onResume();

		// onAttach and onResume both schedule the refresh; removing the task first keeps the two
		// calls from queuing it twice.
		AQUtility.removePost(refreshTask);
		AQUtility.postDelayed(refreshTask, 15000L);
	}
}
