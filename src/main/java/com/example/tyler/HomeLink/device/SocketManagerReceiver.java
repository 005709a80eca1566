/*
 * Refreshes the socket manager fragment's device list whenever a broadcast arrives; every
 * reloadDevices call goes to the fragment given at construction.
 */
package com.example.tyler.HomeLink.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Calls reloadDevices on every broadcast it receives.
 */
final class SocketManagerReceiver extends BroadcastReceiver {
    final SocketManagerFragment fragment;

    @Override
    public final void onReceive(Context context, Intent intent) {

        fragment.reloadDevices();


    }

    SocketManagerReceiver(SocketManagerFragment fragment) {
        this.fragment = fragment;
    }

}
