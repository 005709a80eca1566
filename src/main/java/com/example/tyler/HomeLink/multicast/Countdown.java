package com.example.tyler.HomeLink.multicast;

import android.content.Context;

import com.example.tyler.HomeLink.schedule.request.ResultListener;

public final class Countdown implements ResultListener {
    public String phone;
    public String code;
    public boolean running;
    public Context context;

    /**
     * Count starts at 60 seconds.
     */
    public int seconds = 60;
    public MulticastSender timer = null;
    private TimerListener listener;
    private IconIds icons = null;

    public Countdown(Context context, TimerListener listener, String phone, String code) {
        this.phone = phone;
        this.code = code;
        this.running = false;
        this.context = context;
        this.listener = listener;
    }

    /**
     * The sender only stops rescheduling; a send already posted still runs once.
     */
    public final void stop() {
        if (timer != null)
            timer.active = false;

        running = false;
    }
}
