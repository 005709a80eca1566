/*
 * Feeds a RecyclerView with one tile per device from one of three lists, chosen by the deviceType
 * string given to the constructor, plus a trailing add tile that opens the pairing screen.
 * getItemCount and getItemViewType both treat the index equal to the active list's size as that
 * add tile, and onBindViewHolder checks the same index before reading the list. Binding fills the
 * holder's title, logo and status icon. It then wires a tap that opens a detail or light screen,
 * and a long press that asks before removing the device through DeviceManager. Both layouts share
 * one holder class; only the inflated row differs.
 */
package com.example.tyler.HomeLink.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.example.tyler.HomeLink.Activity.BeforePairActivity;
import com.example.tyler.HomeLink.Activity.DeviceDetailActivity;
import com.example.tyler.HomeLink.Activity.LightSeekerActivity;
import com.example.tyler.HomeLink.device2.AppConfig;
import com.example.tyler.HomeLink.device2.Device;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.example.tyler.HomeLink.device2.LightDevice;
import com.example.tyler.HomeLink.device2.SocketDevice;

import hk.com.hundredpercent.HomeLink.R;

import java.util.List;

public final class DeviceTileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private String userId = null;
	private boolean enabled = false;
	/**
	 * Only the list that matches deviceType is assigned by the constructor; the other two stay
	 * null, and each list read in counting and binding is guarded by a deviceType check first.
	 */
	List<Device> devices;
	boolean loaded = false;
	List<SocketDevice> wpDevices;
	List<LightDevice> wlDevices;
	private String deviceType;
	/**
	 * These are overwritten with the device being bound on each onBindViewHolder call; the
	 * listeners do not read them but use a captured position or the itemView tag instead.
	 */
	Device selectedDevice = null;
	SocketDevice selectedWpDevice = null;
	LightDevice selectedWlDevice = null;
	private View.OnClickListener emptyClickListener;
	Context context;
	private AQuery query;
	boolean initialized;
	String layoutMode;

	/**
	 * deviceType is matched ignoring case against device, wpDevice and wlDevice and stored in that
	 * exact spelling; it must be one of them, or the field stays null and getItemCount throws. The
	 * raw list is kept by reference and must hold elements of the matching type.
	 */
	public DeviceTileAdapter(final Context context,
			final List deviceList, final String userId,
			final String layoutMode, final String deviceType) {

		//choose the adapter list, depends on different device type
		if (deviceType.equalsIgnoreCase("device")) {
			this.devices = deviceList;
			this.deviceType = "device";
		}
		if (deviceType.equalsIgnoreCase("wpDevice")) {
			this.wpDevices = deviceList;
			this.deviceType = "wpDevice";
		}
		if (deviceType.equalsIgnoreCase("wlDevice")) {
			this.wlDevices = deviceList;
			this.deviceType = "wlDevice";
		}

		this.emptyClickListener = new View.OnClickListener() {

			@Override
			public final void onClick(final View v) {
			}
		};
		this.context = context;
		this.userId = userId;
		this.query = new AQuery(this.context);
		this.initialized = true;

		// Any other value, in any case, falls back to the horizontal layout.
		if (layoutMode.equalsIgnoreCase("grid")) {
			this.layoutMode = "grid";
		}
		else {
			this.layoutMode = "horizontal";
		}

	}

	/**
	 * Returns the number of devices in the selected list plus one for the add icon.
	 */
	@Override
	public final int getItemCount() {
		// For a list of 3 devices this returns 4, and index 3 is the add tile.
		int itemCount = 0;

		if (this.deviceType.equalsIgnoreCase("device")) {
			itemCount = this.devices.size();
		}
		if (this.deviceType.equalsIgnoreCase("wpDevice")) {
			itemCount = this.wpDevices.size();
		}
		if (this.deviceType.equalsIgnoreCase("wlDevice")) {
			itemCount = this.wlDevices.size();
		}
		//+1 add the addIcon
		itemCount++;

		return itemCount;
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
			final int viewType) {
		View itemView = null;
		// viewType is not used here: the add tile and device tiles inflate the same row layout,
		// and only binding tells them apart.
		if (layoutMode.equalsIgnoreCase("grid")) {
			itemView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.device_listitem_grid, parent, false);
		}
		else {

			itemView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.device_listitem_horizontal, parent, false);
		}

		return new DeviceTileViewHolder(itemView);
	}

	@Override
	public final void onBindViewHolder(final RecyclerView.ViewHolder holderC,
			final int position) {

		final DeviceTileViewHolder viewHolder = (DeviceTileViewHolder) holderC;
		
		
		// An exception while binding is only printed, so that row keeps whatever the recycled
		// holder showed before instead of crashing the list.
		try {
			
			// True when AppConfig.userName equals OFF ignoring case; it is checked only in the
			// device branch, next to the change flag.
			boolean offline = (AppConfig.userName.equalsIgnoreCase("OFF"));
			
			if (this.deviceType.equalsIgnoreCase("device")) {

				// The index equal to the size is the add tile, bound further down by the
				// getItemViewType check; skipping it here keeps get(position) in range.
				if (position == this.devices.size()) 
					; //add a add icon
				 else {
					this.selectedDevice = this.devices
							.get(position);
					viewHolder.titleView
							.setText(this.selectedDevice.title);

					//set icons, if have picture, load the saved picture
					if (this.selectedDevice.picture != null) {
						viewHolder.logoView
								.setImageBitmap(this.selectedDevice.picture);
					}
					else {
						setDeviceIcon(viewHolder.logoView,
								this.selectedDevice);
					}
					// A View keeps only its last click listener, so this empty one is replaced by
					// the detail listener set a few lines below.
					viewHolder.logoView
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View view) {

								}
							});

					//set low battery icons to all devices and wpDevices
					if (this.selectedDevice.lost
							|| this.selectedDevice.batteryLow) {
						// When both flags are set, lost_tag is applied second and is the one
						// shown.
						if (this.selectedDevice.batteryLow) {

							viewHolder.lowBatteryIcon
									.setImageResource(R.drawable.lowbattery);
						}
						if (this.selectedDevice.lost)
							viewHolder.lowBatteryIcon
									.setImageResource(R.drawable.lost_tag);

						// The icon is hidden in the else branch so that a recycled holder does not
						// keep the icon of an earlier device.
						viewHolder.lowBatteryIcon
								.setVisibility(View.VISIBLE);
					}
					else
						viewHolder.lowBatteryIcon
								.setVisibility(View.GONE);

					// set the animation to all devices when the device is changing state 
					if (this.selectedDevice.change && !offline) {
						final AlphaAnimation alphaAnim = new AlphaAnimation(
								0.2F, 1.0F);
						alphaAnim.setDuration(1000L);
						alphaAnim
								.setRepeatMode(Animation.REVERSE);
						alphaAnim.setRepeatCount(Animation.INFINITE);
						alphaAnim.setFillAfter(true);
						//Hmm.. where is the alphaAnim being used?  seems its being loaded but not applied
					}

					// The index is captured at bind time, and the tap reads devices at that index,
					// so it relies on the list keeping that order until the row is bound again.
					final int logoPosition = position;

					//open to the device detail page
					viewHolder.logoView
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									final Intent intent = new Intent(
											context,
											DeviceDetailActivity.class);
									intent.putExtra(
											"DEVICEID",
											devices
													.get(logoPosition).id);

									context
											.startActivity(intent);
								}
							});

					//delete device 
					viewHolder.itemView
							.setTag(this.selectedDevice);
					// The bound device is stored as the tag of the holder's itemView and read back on
					// long-click. So the dialog names and removes the device shown in this row.
					viewHolder.logoView
							.setOnLongClickListener(new View.OnLongClickListener() {
								public boolean onLongClick(final View v) {
									final Device tag = (Device) viewHolder.itemView
											.getTag();


									// Cancel and back both only dismiss the dialog; only OK
									// removes the device by id.
									new AlertDialog.Builder(
											context)
											.setTitle(
													String.format(
															context
															.getString(R.string.deviceList_deleteDevice_title),
															tag.title))
															.setNegativeButton(
																	R.string.Cancel,
																	new DialogInterface.OnClickListener() {
																		public void onClick(final DialogInterface dialog, final int which) {
																			dialog.cancel();
																		}
																	})
																	.setOnCancelListener(
																			new DialogInterface.OnCancelListener() {
																				public void onCancel(final DialogInterface dialog) {
																				}
																			})
																			.setPositiveButton(
																					R.string.OK,
																					new DialogInterface.OnClickListener() {
																						public void onClick(final DialogInterface dialog, final int which) {
																							DeviceManager.instance.removeDevice(tag.id);
																							// notify the adapter's observers that the data changed
																							notifyDataSetChanged();
																						}
																					}).create()
																					.show();

									return true;
								}
							});

				}
			}

			//for plug device
			if (this.deviceType.equalsIgnoreCase("wpDevice")) {

				if (position == this.wpDevices.size()) {
					//add a add icon
				}
				else {
					this.selectedWpDevice = this.wpDevices
							.get(position);
					viewHolder.titleView
							.setText(this.selectedWpDevice.title);

					//set icons, if have picture, load the saved picture
					if (this.selectedWpDevice.picture != null) {
						viewHolder.logoView
								.setImageBitmap(this.selectedWpDevice.picture);
					}
					else {

						// Both the 11 case and the default pick wp01Grid, so every plug without a
						// picture shows that bitmap, unscaled, unlike the 200 by 200 icons from
						// setDeviceIcon.
						switch (this.selectedWpDevice.typeCode) {

						case "11":
							viewHolder.logoView
									.setImageBitmap(DeviceManager.wp01Grid);
							break;
						default:
							viewHolder.logoView
									.setImageBitmap(DeviceManager.wp01Grid);
						}

					}

					//set low battery icons
					if (this.selectedWpDevice.lost) {
						// Plugs show only the lost tag; no battery flag is checked in this branch.
						viewHolder.lowBatteryIcon
								.setImageResource(R.drawable.lost_tag);
						viewHolder.lowBatteryIcon
								.setVisibility(View.VISIBLE);
					}
					else
						viewHolder.lowBatteryIcon
								.setVisibility(View.GONE);

					final int logoPosition = position;

					//open to the device detail page
					viewHolder.logoView
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									final Intent intent = new Intent(
											context,
											DeviceDetailActivity.class);
									intent.putExtra(
											"DEVICEID",
											wpDevices
													.get(logoPosition).id);

									context
											.startActivity(intent);
								}
							});

					//delete device 
					viewHolder.itemView
							.setTag(this.selectedWpDevice);
					// This is the same confirm-and-remove dialog as in the device branch, with the
					// tag read back as a Device.
					viewHolder.logoView
							.setOnLongClickListener(new View.OnLongClickListener() {
								public boolean onLongClick(final View v) {
									final Device tag = (Device) viewHolder.itemView
											.getTag();

									new AlertDialog.Builder(
											context)
											.setTitle(
													String.format(
															context
															.getString(R.string.deviceList_deleteDevice_title),
															tag.title))
															.setNegativeButton(
																	R.string.Cancel,
																	new DialogInterface.OnClickListener() {
																		public void onClick(final DialogInterface dialog, final int which) {
																			dialog.cancel();
																		}
																	})
																	.setOnCancelListener(
																			new DialogInterface.OnCancelListener() {
																				public void onCancel(final DialogInterface dialog) {
																					
																				}
																			})
																			.setPositiveButton(
																					R.string.OK,
																					new DialogInterface.OnClickListener() {
																						public void onClick(final DialogInterface dialog, final int which) {
																							DeviceManager.instance.removeDevice(tag.id);
																						}
																					}).create()
																					.show();

									return true;
								}
							});
				}
			}

			// The add tile is found through getItemViewType, so this block covers all three list types wherever
			// it sits among them.
			if (getItemViewType(position) == 2) {
				// The empty title and hidden status icon clear values that a recycled holder may
				// carry from a device tile.
				viewHolder.logoView
						.setImageBitmap(DeviceManager.addIcon);
				viewHolder.titleView.setText("");
				viewHolder.lowBatteryIcon
						.setVisibility(View.GONE);

				viewHolder.logoView
						.setOnClickListener(new View.OnClickListener() {
							// Tapping the add tile opens BeforePairActivity with no extras.
							public void onClick(final View view) {
								final Intent intent = new Intent(
										context,
										BeforePairActivity.class);

								context.startActivity(intent);
							}
						});
			}

			//for light device
			if (this.deviceType.equalsIgnoreCase("wlDevice")) {

				if (position == this.wlDevices.size()) {
					//add a add icon
				}
				else {
					// Lights follow the same rule as the other branches: the add-tile index is
					// skipped above, so this get stays in range.
					this.selectedWlDevice = this.wlDevices
							.get(position);
					viewHolder.titleView
							.setText(this.selectedWlDevice.title);

					//set icons, if have picture, load the saved picture
					if (this.selectedWlDevice.picture != null) {
						viewHolder.logoView
								.setImageBitmap(this.selectedWlDevice.picture);
					}
					else {
						setDeviceIcon(viewHolder.logoView,
								this.selectedWlDevice);
					}
					// This empty listener is replaced by the typeCode-based listener set below.
					viewHolder.logoView
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View view) {

								}
							});

					//set the animation to all devices when the device is changing state 
					if (this.selectedWlDevice.change) {
						final AlphaAnimation alphaAnim = new AlphaAnimation(
								0.2F, 1.0F);
						alphaAnim.setDuration(1000L);
						alphaAnim
								.setRepeatMode(Animation.REVERSE);
						alphaAnim.setRepeatCount(Animation.INFINITE);
						alphaAnim.setFillAfter(true);
						//Hmm.. where is the alphaAnim being used?  seems its being loaded but not applied
					}

					//delete device 
					viewHolder.itemView
							.setTag(this.selectedWlDevice);
					// Codes 20, 21 and 22 open LightSeekerActivity with DEVICEID and SubID, the
					// row index as a string, so row 2 sends SubID "2". Any other code opens
					// DeviceDetailActivity with DEVICEID only.
					viewHolder.logoView
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(final View view) {
									switch (wlDevices
											.get(position).typeCode) {
									case "22":
									case "20":
									case "21":
										final Intent intent1 = new Intent(
												context,
												LightSeekerActivity.class);
										intent1.putExtra(
												"DEVICEID",
												wlDevices
												.get(position).id);
										intent1.putExtra(
												"SubID",
												Integer.toString(position));
										context
												.startActivity(intent1);
										break;
					
									default:
										final Intent intent2 = new Intent(
												context,
												DeviceDetailActivity.class);
										intent2.putExtra(
												"DEVICEID",
												wlDevices
												.get(position).id);
										context
												.startActivity(intent2);
									}
									

								}
							});

					viewHolder.logoView
							.setOnLongClickListener(new View.OnLongClickListener() {
								public boolean onLongClick(final View v) {
									// The cast to LightDevice holds because this branch tags
									// itemView with the bound LightDevice.
									final LightDevice tag = (LightDevice) viewHolder.itemView
											.getTag();
									new AlertDialog.Builder(
											context)
											.setTitle(
													String.format(
															context
															.getString(R.string.deviceList_deleteDevice_title),
															tag.title))
															.setNegativeButton(
																	R.string.Cancel,
																	new DialogInterface.OnClickListener() {
																		public void onClick(final DialogInterface dialog, final int which) {
																			// Handle Cancel
																			dialog.cancel();
																		}
																	})
																	.setOnCancelListener(
																			new DialogInterface.OnCancelListener() {
																				public void onCancel(final DialogInterface dialog) {
																				}
																			})
																			.setPositiveButton(
																					R.string.OK,
																					new DialogInterface.OnClickListener() {
																						public void onClick(final DialogInterface dialog, final int which) {
																							DeviceManager.instance.removeDevice(tag.id);
																						}
																					}).create()
																					.show();

									return true;
								}
							});

				}
			}

		}
		catch (final Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public final int getItemViewType(final int position) {
		// Returns 2 only for the index equal to the active list's size, which is the add tile;
		// every other index gets the superclass value, which is 0 by default in
		// RecyclerView.Adapter.
		int type = 0;
		//create add icon
		if ((this.deviceType.equalsIgnoreCase("device") && position == this.devices
				.size())
				|| (this.deviceType.equalsIgnoreCase("wpDevice") && position == this.wpDevices
						.size())
						|| (this.deviceType.equalsIgnoreCase("wlDevice") && position == this.wlDevices
								.size())) {
			type = 2;
		}
		else
			type = super.getItemViewType(position);

		return type;
	}

	private static void setDeviceIcon(final ImageView imageView,
			final Device device) {
		Bitmap bitmap = null;

		// Codes are matched as exact strings. 08 and 18 share wt08Grid; 04, 20 and any unlisted
		// code share wt04Grid; and 11 gives wp05Grid.
		switch (device.typeCode) {

		case "14":
			bitmap = DeviceManager.wt14Grid;
			break;
		case "13":
			bitmap = DeviceManager.wt13Grid;
			break;
		case "12":
			bitmap = DeviceManager.wt12Grid;
			break;
		case "11":
			bitmap = DeviceManager.wp05Grid;
			break;
		case "09":
			bitmap = DeviceManager.wt09Grid;
			break;
		case "08":
			bitmap = DeviceManager.wt08Grid;
			break;
		case "18":
			bitmap = DeviceManager.wt08Grid;
			break;
		case "06":
			bitmap = DeviceManager.wt06Grid;
			break;
		case "05":
			bitmap = DeviceManager.wt05Grid;
			break;
		case "04":
			bitmap = DeviceManager.wt04Grid;
			break;

		case "20":
			bitmap = DeviceManager.wt04Grid;
			break;
		case "21":
			bitmap = DeviceManager.wl02Grid;
			break;
		case "22":
			bitmap = DeviceManager.wl01Grid;
			break;
		default:
			bitmap = DeviceManager.wt04Grid;
		}

		// Every icon is scaled to 200 by 200 pixels with filtering off, whatever its source size,
		// producing a new bitmap on each bind.
		final Bitmap resized = Bitmap.createScaledBitmap(bitmap, 200, 200,
				false);
		imageView.setImageBitmap(resized);
	}

	/**
	 * Refills wpDevices from DeviceManager.getSocketDevices() only while loaded is false. The
	 * field is the list passed to the constructor, so the caller's list changes too, and nothing
	 * here notifies the adapter.
	 */
	public final void reloadWpDevices() {
		if (!this.loaded) {
			if (this.wpDevices != null) {
				// clear and addAll keep the same list object rather than replacing it, so every
				// holder of that reference sees the new contents.
				this.wpDevices.clear();
			}
			this.wpDevices
					.addAll(DeviceManager.getSocketDevices());
		}
	}
}
