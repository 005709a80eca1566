/*
 * Static id-to-note map that DeviceManager.onResult copies onto known sockets.
 */
package com.example.tyler.HomeLink.device2;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public final class LegacyCache {
    public static Map<String, String> entries = new HashMap<>();
}
