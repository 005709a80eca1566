/*
 * Pairing intro screen: the back arrow closes it, and the pair button opens PairActivity only
 * while Wi-Fi is connected. While the screen is resumed, refreshTask checks the network every 7
 * seconds through AQUtility posts. When there is no network it shows a transparent, non-cancelable
 * progress dialog, and when the network returns it cancels that dialog. onPause stops the polling
 * and onDestroy dismisses the dialog. The static instance gives other code access to the most
 * recently created screen.
 */
package com.example.tyler.HomeLink.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.util.AQUtility;
import com.example.tyler.HomeLink.common.ApiClient;

import hk.com.hundredpercent.HomeLink.R;

public class BeforePairActivity extends Activity {
    /**
     * Set in onCreate and never cleared, so it can still point at a finished screen.
     */
    static BeforePairActivity instance;
    public static BeforePairActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pair_page1);

        instance = this;

        ImageView backBtn = (ImageView) findViewById(R.id.pair_page1_backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BeforePairActivity.this.finish();
            }
        });

        LinearLayout pairBg = (LinearLayout) findViewById(R.id.pair_page1_bg);
        pairBg.setBackgroundColor(getResources().getColor(R.color.accent));

        Button btnPair = (Button) findViewById(R.id.Pair_button);
        if (btnPair != null) {
            btnPair.setOnClickListener(pairClickListener);
        }
    }

    ProgressDialog progressDialog;
    /**
     * Each run reschedules itself, so polling continues until onPause removes it. The first outage
     * builds the dialog, and later outages re-show the same object. Removing the post before
     * re-posting keeps at most one pending copy.
     */
    Runnable refreshTask = new Runnable() {


        @Override
        public void run() {
            if (!ApiClient.isNetworkAvailable(BeforePairActivity.this)) { // is no internet

                if (progressDialog == null) {
                    // Skips showing a window while the activity is closing.
                    if (!BeforePairActivity.this.isFinishing()) {
                        progressDialog = ProgressDialog.show(BeforePairActivity.this, null, null, true);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(null);
                        // A transparent window background leaves only the custom no-network layout
                        // visible.
                        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        progressDialog.setContentView(R.layout.progressdialog_trans_no_network);
                    }
                } else {
                    if (!BeforePairActivity.this.isFinishing()) {
                        progressDialog.show();
                    }
                }
            } else {
                if (progressDialog != null) {
                    // cancel hides the dialog but keeps the object, so the next outage re-shows it
                    // instead of building a new one.
                    progressDialog.cancel();
                }
            }

            AQUtility.removePost(refreshTask);
            AQUtility.postDelayed(refreshTask, 7000); // 7sec
        }
    };


    View.OnClickListener pairClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // A tap without Wi-Fi does nothing and gives no feedback.
            if (ApiClient.isWifiConnected(BeforePairActivity.this)) {
                BeforePairActivity.this.startActivity(new Intent(BeforePairActivity.this, PairActivity.class));
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the polling while the screen is not in the foreground.
        AQUtility.removePost(refreshTask);
    }

    @Override
    protected void onResume() {
        super.onResume();

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.accent));

        // Removing first prevents a double schedule; the first check runs 7 seconds after resume,
        // not immediately.
        AQUtility.removePost(refreshTask);
        AQUtility.postDelayed(refreshTask, 7000); // 7sec

    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog window from outliving the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
