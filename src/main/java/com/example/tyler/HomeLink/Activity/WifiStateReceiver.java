/*
 * Listens for broadcasts on behalf of PairActivity and closes that activity when a network state
 * change shows Wi-Fi is no longer connected.
 */
package com.example.tyler.HomeLink.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.example.tyler.HomeLink.common.ApiClient;

import hk.com.hundredpercent.HomeLink.R;

final class WifiStateReceiver extends BroadcastReceiver
{
    final PairActivity activity;
    WifiStateReceiver(PairActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
        {}

        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
        {
            intent.getIntExtra("state", -1);
        }

        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction()))
        {
            // ApiClient.isWifiConnected judges the connection using the activity's context; when
            // it reports none, a short no-Wi-Fi toast is shown and PairActivity is finished.
            if (ApiClient.isWifiConnected(activity.context) == false)
            {
                Toast.makeText(activity.context, R.string.smartPair_noWifi, Toast.LENGTH_SHORT)
                     .show();
                activity.finish();
            }
        }

    }
}
