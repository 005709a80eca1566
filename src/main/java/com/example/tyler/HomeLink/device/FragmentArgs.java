package com.example.tyler.HomeLink.device;

/**
 * Holds the string arguments that BaseFragment2.loadArguments reads. Any of them may be null.
 */
public final class FragmentArgs {
    final BaseFragment2 fragment;
    String userId;
    String token;
    String username;
    String password;
    String appVersion;
    String appInterval;
    String savedDeviceList;


    protected FragmentArgs(final BaseFragment2 fragment) {
        this.fragment = fragment;
    }
}
