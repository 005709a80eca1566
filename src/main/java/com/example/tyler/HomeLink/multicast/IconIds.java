/*
 * Keeps a fixed private array of three drawable resource ids from the app's R class.
 */
package com.example.tyler.HomeLink.multicast;

import hk.com.hundredpercent.HomeLink.R;

public final class IconIds {
    private static final int[] iconIds = {
            R.drawable.icon_power_on,
            R.drawable.icon_power_off,
            R.drawable.icon_turn_on,
    };
}
