/*
 * Empty marker interface over EventListener; Countdown stores one passed to its constructor.
 */
package com.example.tyler.HomeLink.multicast;

import java.util.EventListener;

public interface TimerListener extends EventListener {
}
