package com.example.tyler.HomeLink.device;

/**
 * Holds the string arguments that BaseDeviceListFragment.loadArguments reads. Any of them may be null.
 */
public final class FragmentArgs {
    final BaseDeviceListFragment fragment;
    String userId;
    String token;
    String username;
    String password;
    String appVersion;
    String appInterval;
    String savedDeviceList;


    protected FragmentArgs(final BaseDeviceListFragment fragment) {
        this.fragment = fragment;
    }
}
