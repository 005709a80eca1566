/*
 * Passes each broadcast it receives to its owning fragment's reloadDevices, which skips the reload
 * while the fragment is in edit mode.
 */
package com.example.tyler.HomeLink.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SensorListReceiver extends BroadcastReceiver
{
    final SensorListFragment owner;

    SensorListReceiver(SensorListFragment owner)
    {
        this.owner = owner;
    }
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        owner.reloadDevices();
    }
}
