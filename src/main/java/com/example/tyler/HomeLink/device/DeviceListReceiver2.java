package com.example.tyler.HomeLink.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reloads the owner's list on each "DeviceListUpdated" broadcast. The owner ignores it while
 * editing.
 */
final class DeviceListReceiver2 extends BroadcastReceiver
{
    final DeviceListFragment2 owner;

    DeviceListReceiver2(DeviceListFragment2 owner)
    {
        this.owner = owner;
    }
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        owner.reloadDevices();
    }
}
