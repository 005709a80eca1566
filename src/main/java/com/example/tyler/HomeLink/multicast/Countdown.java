/*
 * Holds the network name, password and running flag for a timed send, along with the
 * MulticastSender it controls. stop() clears the sender's active flag so its send loop stops
 * rescheduling.
 */
package com.example.tyler.HomeLink.multicast;

import android.content.Context;

import com.example.tyler.HomeLink.schedule.request.ResultListener;

public final class Countdown implements ResultListener {
    public String ssid;
    public String password;
    public boolean running;
    public Context context;

    public int seconds = 60;
    public MulticastSender sender = null;
    private TimerListener listener;
    private IconIds icons = null;

    public Countdown(Context context, TimerListener listener, String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        this.running = false;
        this.context = context;
        this.listener = listener;
    }

    public final void stop() {
        // With a null sender, only the running flag changes.
        if (sender != null)
            sender.active = false;

        running = false;
    }
}
