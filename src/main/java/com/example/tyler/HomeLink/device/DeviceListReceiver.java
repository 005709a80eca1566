/*
 * Handles the `DeviceListUpdated` broadcast by reloading and redrawing its fragment's tile
 * adapter; `DeviceListFragment` registers it with each view it creates.
 */
package com.example.tyler.HomeLink.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DeviceListReceiver extends BroadcastReceiver {
  final DeviceListFragment fragment;

  DeviceListReceiver(DeviceListFragment fragment) {
   this.fragment = fragment;
  }
  @Override
  public final void onReceive(Context context, Intent intent) {
    fragment.deviceAdapter.reloadWpDevices();
    fragment.deviceAdapter.notifyDataSetChanged();
  }
}
