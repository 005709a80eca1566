/*
 * Base fragment that copies login, version and saved device-list strings from its arguments bundle
 * into a FragmentArgs holder that subclasses read.
 */
package com.example.tyler.HomeLink.device;

import android.app.Fragment;

public class BaseDeviceListFragment extends Fragment {
    protected FragmentArgs args;
    protected boolean enabled = true;

    protected final void loadArguments() {
        args = new FragmentArgs(this);
        args.userId = this.getArguments().getString("USERID");
        args.token = this.getArguments().getString("TOKEN");
        args.username = this.getArguments().getString("USERNAME");
        args.password = this.getArguments().getString("PASSWORD");
        // Only the interval has a default: "6000" when the key is missing or null. Every other
        // missing key leaves its field null.
        args.appInterval = this.getArguments().getString("APPINTERVAL", "6000");
        args.appVersion = this.getArguments().getString("APPVERSION");
        args.savedDeviceList = this.getArguments().getString(
                "SAVED_DEVICE_LIST");



    }
}
