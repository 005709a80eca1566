/*
 * Holds the title, logo and status icon views of one tile, each looked up by id once when the
 * holder is made, so DeviceTileAdapter can refill them on every bind and starts with the logo and
 * title visible.
 */
package com.example.tyler.HomeLink.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.hundredpercent.HomeLink.R;

public final class DeviceTileViewHolder extends RecyclerView.ViewHolder {
	public TextView titleView;
	public ImageView logoView;
	public ImageView lowBatteryIcon;
	int position = 0;

	public DeviceTileViewHolder(final View itemView) {
		super(itemView);
		this.logoView = (ImageView) itemView
				.findViewById(R.id.device_listitem_logo);
		this.lowBatteryIcon = ((ImageView) itemView
				.findViewById(R.id.lowbattery));
		this.titleView = ((TextView) itemView
				.findViewById(R.id.device_listitem_device_title));
		this.logoView.setVisibility(View.VISIBLE);
		this.titleView.setVisibility(View.VISIBLE);
	}
}
