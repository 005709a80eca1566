package com.example.tyler.HomeLink.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Calls reloadDevices on every broadcast it receives. The byte argument of the package constructor
 * is ignored.
 */
final class DeviceListReceiver3 extends BroadcastReceiver {
    final DeviceListFragment3 fragment;

    @Override
    public final void onReceive(Context context, Intent intent) {

        fragment.reloadDevices();


    }

    private DeviceListReceiver3(DeviceListFragment3 fragment) {
        super();
        this.fragment = fragment;
    }

    DeviceListReceiver3(DeviceListFragment3 fragment, byte ignored) {
        this(fragment);
    }

}
