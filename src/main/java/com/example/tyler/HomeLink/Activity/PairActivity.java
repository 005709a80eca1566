/*
 * Runs a pairing flow for a device: the user scans a QR code or types a 15-character device ID,
 * which is checked against AppConfig.productCode, then enters Wi-Fi credentials and starts
 * pairing. Starting pairing builds a MulticastSender inside a Countdown task, which encodes the
 * SSID, password, phone IP, group, secret and session token. A 120-second progress bar and a
 * flipping card animation run while timeoutThread polls the server every 30 seconds through
 * checkPairStatus. When the server reports success, sendTimezone uploads the phone's UTC offset
 * and opens PairSuccessActivity; when the last poll fails, the flow opens PairFailActivity. The
 * fields deviceId, retryCount, pairingTask and the two self-reposting runnables are shared between
 * the click listeners, the callbacks and the lifecycle methods.
 */
package com.example.tyler.HomeLink.Activity;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.example.tyler.HomeLink.common.ApiClient;
import com.example.tyler.HomeLink.ajax.ViewUtils;
import com.example.tyler.HomeLink.prefs.Prefs;
import com.example.tyler.HomeLink.device2.AppConfig;
import com.example.tyler.HomeLink.multicast.Countdown;
import com.example.tyler.HomeLink.multicast.MulticastSender;
import com.example.tyler.HomeLink.multicast.TimerListener;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.google.zxing.ResultPoint;

import hk.com.hundredpercent.HomeLink.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One activity holds three stages, and they are switched by visibility: ID entry in pair_Layout2,
 * credentials in start_pair_page, and progress, which is inflated from pair_page3 into pairLayout
 * when pairing starts.
 */
public class PairActivity extends Activity implements TimerListener {
    final String tag = getClass().getSimpleName();
    ImageView barcodeImageView;
    CountDownTimer countDownTimer;
    Context context;
    AQuery aquery;
    int counter = 0;
    Countdown pairingTask = null;
    String deviceId = null;
    AppCompatCheckBox hideWifiCheckBox;

    ImageView wpsImage;
    ImageView instructionImage;
    View frontCard;
    View backCard;
    AnimatorSet outAnimator;
    AnimatorSet inAnimator;
    TextView pairingText;
    LinearLayout pairLayout;
    LinearLayout startPairPage;
    Button pairingButton;
    ProgressBar progressBar;
    ImageView nextButton;
    EditText deviceIdEdit;

    private DecoratedBarcodeView barcodeView;
    private int screenWidth;
    private WifiStateReceiver receiver;
    /**
     * Number of polls left in the current attempt; pairClickListener resets it to 4, and
     * timeoutThread counts it down.
     */
    int retryCount = 4;
    /**
     * Run once with start(), and after that it reposts itself every second through AQUtility,
     * flipping the progress card on the UI thread each time. removePost before postDelayed keeps
     * only one pending copy queued.
     */
    Thread flipThread = new Thread(new Runnable() {
        @Override
        public void run() {
            AQUtility.removePost(flipThread);
            AQUtility.postDelayed(flipThread, 1000);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        flipCard(pairLayout);
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }

            });

        }
    });
    /**
     * Polls the pairing status every 30 seconds. With retryCount starting at 4, polls at 30 s, 60
     * s and 90 s are plain checks, leaving retryCount at 1. At 120 s the else branch stops
     * broadcasting and makes the final, timeout-flagged check, which lines up with the 120-second
     * progress bar.
     */
    Thread timeoutThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try{
                if(retryCount>1){
                    checkPairStatus(false);
                    retryCount--;

                    AQUtility.removePost(timeoutThread);
                    AQUtility.postDelayed(timeoutThread, 30000);
                } else {
                    // Final attempt: stop the pulsing text and drop both runnables so that no
                    // further flips or polls are scheduled.
                    try {
                        pairingText.clearAnimation();
                        timeoutThread.interrupt();
                        timeoutThread = null;
                        flipThread.interrupt();
                        flipThread = null;
                    } catch (Exception e) {

                    }
                    // Broadcasting stops before the last status query, so a device that has not
                    // joined by now is reported as a failure.
                    pairingTask.stop();
                    checkPairStatus(true);

                    AQUtility.removePost(timeoutThread);
                }
            }catch(Exception e){
                e.getLocalizedMessage();
            }
        }
    });
    /**
     * Asks the server whether deviceId has paired. A successful response passes its resData string
     * to sendTimezone. A failed response does nothing unless isTimeout is set, and in that case
     * the user is sent to the failure screen. Non-final polls therefore rely on timeoutThread to
     * try again.
     */
    final void checkPairStatus(final boolean isTimeout){
        ApiClient.isPairing( aquery, deviceId, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);
                try {
                    if(ApiClient.checkResponse(json)) {
                        final String resData = json.getString("resData");
                        sendTimezone(resData);
                    } else if(isTimeout){
                        // Only the final poll gives up; earlier failures are left for the next
                        // scheduled check.
                        finish();

                        // Closes the screen that opened this one as well, so going back from the
                        // failure screen does not return into the old flow.
                        BeforePairActivity.getInstance().finish();
                        Toast.makeText(context, "Time out, please try again", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(PairActivity.this, PairFailActivity.class);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response is treated like a negative answer: it ends the flow
                    // only on the final attempt.
                    if(isTimeout) {
                        // Start PairFailActivity
                        BeforePairActivity.getInstance().finish();
                        finish();
                        Toast.makeText(context, "Time out, please try again", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(PairActivity.this, PairFailActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Uploads the phone's time zone for the given ID after pairing has succeeded. A null ID
     * returns at once. A success response stops the progress timer and moves to
     * PairSuccessActivity, passing the ID as DEVICEID. A parse error retries after one second. A
     * negative response without an exception ends the call silently.
     */
    void sendTimezone(final String deviceId)
    {
        if(deviceId == null)
            return;
        // getRawOffset is in milliseconds and excludes daylight saving; dividing by 1000 and by
        // 3600 gives hours. For example, 28800000 ms gives "8.000000", and 19800000 ms gives
        // "5.500000". Locale.US keeps the decimal point a dot whatever the phone's language.
        final String offset = String.format(Locale.US, "%f", TimeZone.getDefault().getRawOffset() / 1000f / 3600f);

        ApiClient.setTimezone(aquery, deviceId, offset, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);
                try {
                    if(ApiClient.checkResponse(json)){

                        // 120 is the same top value that onTick reaches, so the bar shows as
                        // complete on success.
                        progressBar.setProgress(120);
                        countDownTimer.cancel();

                        BeforePairActivity.getInstance().finish();
                        Toast.makeText(context, getString(R.string.smartPair_sccess), Toast.LENGTH_LONG).show();
                        startActivity(new Intent(PairActivity.this, PairSuccessActivity.class).putExtra("DEVICEID", deviceId));
                        finish();
                    }

                } catch (JSONException e) {
                    // Retried on a delay rather than at once, so a server that keeps returning bad
                    // data is not hit in a tight loop.
                    AQUtility.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendTimezone(deviceId);
                        }
                    }, 1000);
                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests a 32-bit window surface before the layout is set.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.pair_page2);

        context = this;
        aquery = new AQuery(this);

        aquery.id(R.id.pair_page2_backBtn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Second back button: returns from the credentials stage to the ID-entry stage and shows
        // the scan button again.
        aquery.id(R.id.pair_page2_backBtn2).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPairPage.setVisibility(View.GONE);
                // This local refers to pair_Layout2, the ID-entry stage, not the field pairLayout
                // (pair_Layout), which receives the progress page.
                LinearLayout pairLayout = (LinearLayout) findViewById(R.id.pair_Layout2);
                pairLayout.setVisibility(View.VISIBLE);
                barcodeImageView.setVisibility(View.VISIBLE);
            }
        });

        initView();
    }

    /**
     * Replaces the scan button with the camera preview and asks for exactly one decode, which
     * arrives in barcodeCallback.
     */
    private View.OnClickListener scanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewUtils.hideKeyboard(context, v);
            barcodeImageView.setVisibility(View.GONE);
            barcodeView.setVisibility(View.VISIBLE);
            barcodeView.decodeSingle(barcodeCallback);
            barcodeView.getBarcodeView().resume();
            // Overwrites the status text that initView cleared with null, so the decorated view
            // shows no prompt under the preview.
            barcodeView.setStatusText(" ");
        }
    };

    /**
     * Handles a single scan result. The result fills the ID field so that the manual path shows
     * the same value, then it goes through the same validation as nextClickListener.
     */
    BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // The camera is paused first, so no further frames are decoded while the result is
            // handled.
            barcodeView.getBarcodeView().pause();
            deviceId = result.getText();
            deviceIdEdit.setText(deviceId);
            // An empty scan just brings back the scan button. Otherwise the ID must have 15
            // characters, its character 0 must match productCode's character 0, and its characters
            // 2–4 must match productCode's characters 2–4; anything else gets the "Wrong QR Code"
            // toast.
            if(deviceId.equals(""))
                barcodeImageView.setVisibility(View.VISIBLE);
            else if(deviceId.length() == 15 && deviceId.charAt(0) == AppConfig.productCode.charAt(0) && deviceId.substring(2,5).equals(AppConfig.productCode.substring(2,5))) {
                LinearLayout layout = (LinearLayout) findViewById(R.id.pair_Layout2);
                findViewById(R.id.PAIR_PW);
                startPairPage.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
                pairingButton = (Button) findViewById(R.id.pairing_Btn);
                pairingButton.setOnClickListener(pairClickListener);

                wpsImage = (ImageView)findViewById(R.id.pair_wps);
                wpsImage.setImageDrawable(getResources().getDrawable(R.drawable.wps_eng));
                instructionImage = (ImageView)findViewById(R.id.pairing_instruction_image);
                // Characters 5–6 of the ID pick the instruction picture: "08" and "18" share one
                // image, "11" shows wp05, and any code not listed also falls back to wp05.
                switch(deviceId.substring(5,7)){
                    case "04":
                        instructionImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_instruction_wt04));
                        break;
                    case "05":
                        instructionImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_instruction_wt05));
                        break;
                    case "06":
                        instructionImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_instruction_wt06));
                        break;
                    case "08":
                        instructionImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_instruction_wt08));
                        break;
                    case "18":
                        instructionImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_instruction_wt08));
                        break;
                    case "09":
                        instructionImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_instruction_wt09));
                        break;
                    case "10":
                        instructionImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_instruction_wt10));
                        break;
                    case "11":
                        instructionImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_instruction_wp05));
                        break;
                    case "12":
                        instructionImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_instruction_wt12));
                        break;
                    case "13":
                        instructionImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_instruction_wt13));
                        break;
                    default:
                        instructionImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_instruction_wp05));
                        break;

                }

            }
            else {
                Toast.makeText(context, "Wrong QR Code", Toast.LENGTH_SHORT).show();
                barcodeImageView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };
    /**
     * Manual path: validates the typed ID with the same rule as the scan path, then opens the
     * credentials stage and wires pairClickListener to the pairing button.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewUtils.hideKeyboard(context, v);
            // Trimming means an ID pasted with surrounding spaces still passes the 15-character
            // length check.
            deviceId = deviceIdEdit.getText().toString().trim();
            if(deviceId.length() == 15 && deviceId.charAt(0) == AppConfig.productCode.charAt(0) && deviceId.substring(2,5).equals(AppConfig.productCode.substring(2,5))) {
                LinearLayout layout = (LinearLayout) findViewById(R.id.pair_Layout2);
                findViewById(R.id.PAIR_PW);
                startPairPage.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
                pairingButton = (Button) findViewById(R.id.pairing_Btn);
                pairingButton.setOnClickListener(pairClickListener);

                wpsImage = (ImageView)findViewById(R.id.pair_wps);
                wpsImage.setImageDrawable(getResources().getDrawable(R.drawable.wps_eng));
                instructionImage = (ImageView)findViewById(R.id.pairing_instruction_image);
                // Same mapping as in barcodeCallback, just in a different case order, so "18"
                // again shows the wt08 picture.
                switch(deviceId.substring(5,7)){
                    case "04":
                        instructionImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_instruction_wt04));
                        break;
                    case "05":
                        instructionImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_instruction_wt05));
                        break;
                    case "06":
                        instructionImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_instruction_wt06));
                        break;
                    case "08":
                        instructionImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_instruction_wt08));
                        break;
                    case "09":
                        instructionImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_instruction_wt09));
                        break;
                    case "10":
                        instructionImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_instruction_wt10));
                        break;
                    case "11":
                        instructionImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_instruction_wp05));
                        break;
                    case "12":
                        instructionImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_instruction_wt12));
                        break;
                    case "13":
                        instructionImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_instruction_wt13));
                        break;
                    case "18":
                        instructionImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_instruction_wt08));
                        break;
                    default:
                        instructionImage.setImageDrawable(getResources().getDrawable(R.drawable.pair_instruction_wp05));
                        break;

                }

            }
            else {
                Toast.makeText(context, "Wrong device ID", Toast.LENGTH_SHORT).show();
                barcodeImageView.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Starts pairing: it saves the credentials, arms the 30-second poll, starts the multicast
     * broadcast, then swaps in the progress page with its timer, animations and cancel button.
     */
    View.OnClickListener pairClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String ssid = aquery.id(R.id.PAIR_SSID).getText().toString();
            String pw =  aquery.id(R.id.PAIR_PW).getText().toString();
            // The saved pair lets initView refill the password next time, but only when the phone
            // is on the same SSID.
            if(ssid != null && pw != null){
                Prefs.putString(context, "WIFINAME", ssid);
                Prefs.putString(context, "WIFIPASS", pw);
            }

            // Each press restarts the attempt with four polls, and the first poll comes 30 seconds
            // later.
            retryCount = 4;
            AQUtility.postDelayed(timeoutThread, 30000);
            // The Countdown is created only on the first press; later presses reuse it when it
            // isn't running and rebuild its sender below.
            if(pairingTask == null || !pairingTask.running){
                if(pairingTask == null )
                    pairingTask = new Countdown(context, PairActivity.this, aquery.id(R.id.PAIR_SSID).getText().toString(), aquery.id(R.id.PAIR_PW).getText().toString());
                pairingTask.seconds = 120;

                // build the pairing fields and start broadcasting them
                Countdown task = pairingTask;
                // A fresh sender is built from the task's stored SSID and password together with
                // the app's server token.
                task.sender = new MulticastSender(task.context, task.ssid, task.password, AppConfig.serverToken);
                MulticastSender sender = task.sender;
                // Clearing active and resetting packets and index makes the packet list start
                // empty before it is refilled.
                if (sender.active)
                    sender.active = false;
                sender.packets = new ArrayList<>();
                sender.index = 0;
                // Each field is encoded with its own tag byte, in a fixed order: SSID, password,
                // IP, group, secret, session token.
                sender.encode((byte) 81, sender.ssid);
                sender.encode((byte) 82, sender.password);
                int ipAddress = ((WifiManager) sender.context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
                sender.encode((byte) 83, String.format("%02X.%02X.%02X.%02X", ipAddress & 0xff,
                        ipAddress >> 8 & 0xff, ipAddress >> 16 & 0xff, ipAddress >> 24 & 0xff));
                sender.encode((byte) 86, sender.group);
                sender.encode((byte) 84, sender.secret);
                sender.encode((byte) 93, AppConfig.sessionToken);
                // active is set only once every packet is encoded, and then scheduleNext is called
                // on the finished list.
                sender.active = true;
                sender.scheduleNext();
                task.running = true;

            }

            // The credentials stage is hidden, and the progress layout is appended into
            // pairLayout.
            startPairPage.setVisibility(View.GONE);
            getLayoutInflater().inflate(R.layout.pair_page3, pairLayout);
            // Every inflated child is given the dark accent background so it matches the status
            // bar colour set in onResume.
            for(int i=0; i<pairLayout.getChildCount();i++){
                pairLayout.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.accentDark));
            }
            aquery.id(R.id.pair_page3_backBtn).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            progressBar = (ProgressBar)findViewById(R.id.progressBar);

            // A 120-second timer that ticks once a second; it only drives the bar, and the pairing
            // outcome comes from timeoutThread.
            countDownTimer = new CountDownTimer(120000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // s is the number of whole seconds elapsed, plus one while it is under 120.
                    // The first tick, at about 120000 ms remaining, shows 1; at 60500 ms remaining
                    // it shows 60.
                    int s =(int) ((120000-millisUntilFinished)/1000);
                    if(s < 120)
                        s++;
                    progressBar.setProgress(s);
                }

                @Override
                public void onFinish() {
                }
            }.start();
            Button cancelBtn = (Button) findViewById(R.id.pair_btnCancel);
            pairingText = (TextView)findViewById(R.id.pairing_text);
            // Pulses the "pairing" text between 40% and 80% opacity, each half-cycle taking 200
            // ms, reversing and repeating until clearAnimation is called.
            AlphaAnimation animation = new AlphaAnimation(0.4f,0.8f);

            animation.setDuration(200);
            animation.setStartOffset(20);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);

            backCard = findViewById(R.id.card_back);
            frontCard = findViewById(R.id.card_front);

            outAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(PairActivity.this, R.animator.out_animation);
            inAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(PairActivity.this, R.animator.in_animation);

            // A camera distance scaled by screen density keeps the 3D card flip from looking
            // stretched or being clipped on dense screens.
            float scale = getResources().getDisplayMetrics().density * 8000;
            frontCard.setCameraDistance(scale);
            backCard.setCameraDistance(scale);
            // Runs flipThread's body once on a new thread; from then on it keeps itself going by
            // reposting every second.
            flipThread.start();
            pairingText.startAnimation(animation);
            // Cancel stops the pulse, removes the pending polls and flips, stops the broadcast and
            // closes the screen.
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        pairingText.clearAnimation();
                        AQUtility.removePost(timeoutThread);
                        timeoutThread = null;
                        AQUtility.removePost(flipThread);
                        flipThread = null;
                    }catch(Exception e){

                    }

                    pairingTask.stop();

                    finish();
                }
            });
        }

    };

    /**
     * Records which face of the card is showing, so each flip turns the opposite way from the
     * last.
     */
    private boolean isFlipped = false;

    /**
     * Each call animates the visible card out and the hidden card in, then toggles isFlipped.
     * flipThread calls it once a second, so the card alternates faces continuously.
     */
    public void flipCard(final View view)
    {
        if (!isFlipped)
        {
            outAnimator.setTarget(frontCard);
            inAnimator.setTarget(backCard);
            outAnimator.start();
            inAnimator.start();

            isFlipped = true;
        }
        else
        {

            outAnimator.setTarget(backCard);
            inAnimator.setTarget(frontCard);
            outAnimator.start();
            inAnimator.start();
            isFlipped = false;
        }
    }

    /**
     * Returning true without inflating a menu leaves the options menu empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * action_settings is consumed without any action; every other item goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

 /**
  * The camera preview is paused whenever the activity leaves the foreground.
  */
 @Override
 protected void onPause() {
        super.onPause();
         barcodeView.getBarcodeView().pause();
 }
    @Override
    protected void onResume() {
        super.onResume();

        // setStatusBarColor exists only from Lollipop on, so older devices keep their default
        // status bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            int statusColor = ContextCompat.getColor(this, R.color.accentDark);
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusColor);
        }
        Window window = getWindow();
        View v = window.getDecorView();
        v.setBackgroundColor(getResources().getColor(R.color.accent));

        // The receiver is registered at most once between onResume and onStop; onStop clears it so
        // the next resume registers it again.
        if(receiver != null)
            return;
        receiver = new WifiStateReceiver(this);
        IntentFilter filter = new IntentFilter();
        // Listens for audio-becoming-noisy and network-state broadcasts; registration failures are
        // logged and ignored.
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        try {
            registerReceiver(receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Leaving the screen pauses the camera, stops any running broadcast and unregisters the
     * receiver.
     */
    @Override
    protected void onStop() {
        barcodeView.getBarcodeView().pause();
        if(pairingTask != null)
            pairingTask.stop();

        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing the field lets the guard in onResume register a new receiver later.
        receiver = null;
        super.onStop();
    }

    /**
     * Removes the pending flip and poll runnables so they don't run against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        AQUtility.removePost(timeoutThread);
        AQUtility.removePost(flipThread);
        super.onDestroy();
    }

    /**
     * Prefills the current SSID, restores the saved password for a matching network, finds the
     * scanner and stage views, and wires the next button and the hide-password checkbox. It must
     * run before any listener that reads these fields.
     */
    private void initView() {
        // init the wifiManager
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // get the wifi info
        WifiInfo info = wifiManager.getConnectionInfo();

        // getSSID wraps names in double quotes, so they are stripped before the comparison with
        // the saved SSID and before display.
        String ssid = info.getSSID().replace("\"", "");
        String saveWifiName = Prefs.getString(context, "WIFINAME");
        String saveWifiPassword = Prefs.getString(context, "WIFIPASS");
        aquery.id(R.id.PAIR_SSID).text(ssid);
        // The saved password is filled in only when the current SSID equals the saved one.
        if(ssid.equals(saveWifiName))
            aquery.id(R.id.PAIR_PW).text(Prefs.getString(context, "WIFIPASS"));

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.compoundBarcodeView);
        barcodeView.setStatusText(null);
        barcodeImageView = (ImageView)findViewById(R.id.barcode_imageView);
        barcodeImageView.setOnClickListener(scanClickListener);
        pairLayout = (LinearLayout) findViewById(R.id.pair_Layout);
        startPairPage = (LinearLayout)findViewById(R.id.start_pair_page);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.compoundBarcodeView);
        // Tapping the preview only hides the keyboard.
        barcodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.hideKeyboard(context, getWindow().getDecorView());
            }
        });

        barcodeImageView = (ImageView)findViewById(R.id.barcode_imageView);

        deviceIdEdit = (EditText) findViewById(R.id.PAIR_ID);
        nextButton = (ImageView) findViewById(R.id.pair_page_nextBtn);
        nextButton.setOnClickListener(nextClickListener);


        hideWifiCheckBox = (AppCompatCheckBox) findViewById(R.id.pair_checkbox);
        // Checked masks the password field, and unchecked shows plain text; each change is saved
        // under HIDE_WIFI.
        hideWifiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {

                    aquery.id(R.id.PAIR_PW).getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                else {
                    aquery.id(R.id.PAIR_PW).getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
                }
                Prefs.putBoolean(context, "HIDE_WIFI", hideWifiCheckBox.isChecked());
            }
        });
        // Restores the saved choice after the listener is attached, so the masking is applied. If
        // the stored value equals the box's current state, no change event fires.
        hideWifiCheckBox.setChecked(Prefs.getBooleanOrFalse(context, "HIDE_WIFI"));

    }

}
