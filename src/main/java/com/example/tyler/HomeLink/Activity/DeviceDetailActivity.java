/*
 * Shows and controls one device, looked up through DeviceManager from the DEVICEID intent extra
 * and kept in the static field device, which the listeners, the static image helper and the
 * refresh loop all read and change. onCreate builds a header with photo, name, id, type image and
 * action buttons, then a tab strip and a pager whose pages depend on device.typeCode. Button taps
 * send commands through ApiClient using the shared AQuery, and on success the callbacks update
 * device and call refreshViews to redraw the header. Tapping the photo opens an image chooser,
 * then a square crop, then a background upload. While the activity is resumed, refreshTask polls
 * the server every seven seconds and pauses its requests while refreshing is set.
 */
package com.example.tyler.HomeLink.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.example.tyler.HomeLink.Layout_Tools.CustomViewPager;
import com.example.tyler.HomeLink.Layout_Tools.ImageUtil;
import com.example.tyler.HomeLink.common.AppContext;
import com.example.tyler.HomeLink.common.AppException;
import com.example.tyler.HomeLink.common.BitmapUtils;
import com.example.tyler.HomeLink.common.StringUtils;
import com.example.tyler.HomeLink.common.ApiClient;
import com.example.tyler.HomeLink.common.PictureUploader;
import com.example.tyler.HomeLink.device.BaseFragment;
import com.example.tyler.HomeLink.device.DeviceHistoryFragment;
import com.example.tyler.HomeLink.device.DeviceSchedulerFragment;
import com.example.tyler.HomeLink.device.SetTempFragment;
import com.example.tyler.HomeLink.device.TempSetFragment;
import com.example.tyler.HomeLink.device2.AppConfig;
import com.example.tyler.HomeLink.device2.Device;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.example.tyler.HomeLink.device2.OnOffStatus;
import com.example.tyler.HomeLink.device2.DeviceType;
import com.example.tyler.HomeLink.device2.PhotoPicker;
import com.example.tyler.HomeLink.device2.Schedule;
import com.example.tyler.HomeLink.device2.SocketDevice;
import com.example.tyler.HomeLink.ajax.JsonCallback;
import com.example.tyler.HomeLink.ajax.ProgressDialogs;
import com.example.tyler.HomeLink.prefs.Prefs;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import hk.com.hundredpercent.HomeLink.R;

public class DeviceDetailActivity extends AppCompatActivity {
    /**
     * Set to the activity and then, later in onCreate, to the application object. Toasts and
     * progress dialogs built afterwards use that application context.
     */
    Context context;
    AQuery query;
    /**
     * Created on demand by refreshTask to show the no-network state. It is reused for later
     * outages and cancelled once the network returns.
     */
    ProgressDialog progressDialog;
    /**
     * Static so that setDeviceImage and other static code can read it without an instance. Each
     * onCreate overwrites it with the device named by its own intent, so a newer instance changes
     * what an older one sees.
     */
    static Device device;
    /**
     * Holds the chosen image while the storage permission request is pending.
     * onRequestPermissionsResult starts the crop with it.
     */
    Uri cropUri;
    int titleHeight;
    int screenWidth;
    int screenHeight;
    int marginSize;
    /**
     * Width in pixels of each tab label and of the cursor bitmap. It is the screen width divided
     * by the number of tabs shown for the device's typeCode.
     */
    int pageWidth;
    private float density;
    /**
     * Static handle to the scheduler page. onCreate creates it, and refreshTask calls its
     * onRefresh after each successful poll.
     */
    public static DeviceSchedulerFragment statusFragment;
    int currentTab = 0;
    /**
     * Starts as the display's scaledDensity. The layout listener later overwrites it with a tenth
     * of the top area's height in pixels.
     */
    float fontScale;
    /**
     * One third of the top area's laid-out height. It stays 0 until the layout listener runs, and
     * refreshViews uses it as the size for rounding the photo.
     */
    int photoSize;
    EditText nameEdit;
    private PhotoPicker photoPicker;

    private DisplayMetrics displayMetrics;
    ImageView cursor;
    int cursorWidth;
    CustomViewPager viewPager;
    private TextView tabText1;

    private TextView tabText2;

    private TextView tabText3;

    private TextView tabText4;
    /**
     * While true, refreshTask keeps rescheduling itself but skips its server request.
     * setRefreshing is the only shown method that changes it.
     */
    public boolean refreshing;
    private LinearLayout bottomView;
    RelativeLayout rootLayout;
    LinearLayout topBar;
    /**
     * Static pointer to the most recently created instance. The back button finishes the activity
     * through it.
     */
    public static DeviceDetailActivity instance;
    /**
     * Horizontal pixel shift applied to the cursor image through a translation matrix.
     */
    int cursorOffset = 0;
    /**
     * Reads resData.deviceFeverData.timezone and stores it both in the field and in
     * device.timezone.
     */
    private AjaxCallback<JSONObject> timezoneCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            super.callback(url, object, status);
            try {
                // The timezone is read only when checkResponse accepts the reply. A JSONException
                // from a missing key is only logged, and both fields keep their old values.
                if (ApiClient.checkResponse(object)) {
                    timezone = object.getJSONObject("resData").getJSONObject("deviceFeverData").getString("timezone");
                    device.timezone = timezone;
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    };
    /**
     * Holds the pages in the order onCreate adds them. That order must match the tab indexes
     * passed to PageTabClickListener.
     */
    DevicePagerAdapter pagerAdapter;
    /**
     * Stays null until timezoneCallback reads a timezone from an accepted reply.
     */
    String timezone = null;
    /**
     * The socket's first sub-device. onCreate sets it for sockets, and the socket poll writes its
     * on/off status from the server's "L" value.
     */
    Schedule subDevice = null;
    DeviceDetailHolder views;
    /**
     * Asks the server to set localAlarm to the inverse of its current value. The local flag is
     * flipped, and the header redrawn, only when the reply passes checkResponse.
     */
    private View.OnClickListener lostToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    try {
                        // Calling toString on a null reply throws, and the empty catch below
                        // absorbs it, so a missing response leaves device.localAlarm unchanged.
                        object.toString();
                        if (ApiClient.checkResponse(object)) {
                            device.localAlarm = !device.localAlarm;
                            refreshViews(views);
                        }
                    } catch (JSONException e) {
                    } catch (Exception e) {
                    }

                }
            };
            // Sends the inverted flag with the session token. The progress dialog from
            // ProgressDialogs stays up until the callback runs.
            ApiClient.setLocalAlarm(query, AppConfig.sessionToken, device.id, !device.localAlarm, callback.progress(ProgressDialogs.create(context)));
        }
    };
    /**
     * Acts only for SENSITIVITY and DELAY categories. Other categories ignore the tap.
     */
    private View.OnClickListener sensitivityListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (device.category) {
                case SENSITIVITY:
                case DELAY:
                    // step to the next sensitivity level, wrapping around to 0
                    int level = device.sensitivity + 1;
                    // Example: with sensitivityLevels 3 and sensitivity 2, level becomes 3, which
                    // is not below 3, so it wraps to 0.
                    if (level >= device.sensitivityLevels)
                        level = 0;

                    // The level is sent as two uppercase hex digits, so 0 becomes "00" and 10
                    // becomes "0A".
                    String sensitivity = String.format("%02X", level);
                    AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            try {
                                object.toString();
                                if (ApiClient.checkResponse(object)) {
                                    // The screen shows the level the server returns under "S", not
                                    // the level that was requested, so the device and the screen
                                    // stay in step.
                                    device.sensitivity = object.getJSONObject("resData").getInt("S");
                                    refreshViews(views);
                                }
                            } catch (JSONException e) {
                                // A malformed reply and any other failure, such as a null
                                // response, both show the same set-failed toast.
                                Toast.makeText(context, R.string.setFail, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Toast.makeText(context, R.string.setFail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    ApiClient.updateCommandValue(query, AppConfig.sessionToken, device.id, "S", sensitivity, callback.progress(ProgressDialogs.create(context)));
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Opens the socket usage chart for sub-device "00". FLAG_ACTIVITY_NO_HISTORY keeps the chart
     * out of the back stack once the user leaves it.
     */
    private View.OnClickListener plotListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Intent intent = new Intent(context, SocketPlotActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("DEVICEID", device.id);
            intent.putExtra("SubID", "00");
            startActivity(intent);
        }
    };
    private View.OnClickListener offAlarmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends command value "01" for this device. Nothing in the reply is used to update the
            // screen.
            ApiClient.setCommandValueN(query, device.id, "01", new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    try {
                        new StringBuilder().append(device.id).append("offAlar");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    private View.OnClickListener powerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //	<device> onOff toggle
            final Schedule target = ((SocketDevice) device).subDevices.get(0);
            // turnOn is true when the socket is currently on. In that case "00" is sent to switch
            // it off; otherwise "01" is sent to switch it on.
            boolean turnOn = (target.status == OnOffStatus.DEVICE_STATUS_ON);
            String controlState = turnOn ? "00" : "01";

            // The local status is inverted before the request goes out, so the callback picks the
            // icon from the new state, for example ON becomes OFF and shows power_off.
            target.status = turnOn ? OnOffStatus.DEVICE_STATUS_OFF : OnOffStatus.DEVICE_STATUS_ON;
            // The false argument is passed to JsonCallback's constructor. Its handleResponse is
            // overridden below to set the icon or show the failure toast.
            AjaxCallback<JSONObject> callback = new JsonCallback(context, false) {
                @Override
                public void handleResponse(String url, JSONObject object, AjaxStatus status) {
                    super.handleResponse(url, object, status);
                    try {
                        if (ApiClient.checkResponse(object)) {

                            if (target.status == OnOffStatus.DEVICE_STATUS_ON) {
                                views.topButton.setImageResource(R.drawable.power_on);
                            } else {
                                views.topButton.setImageResource(R.drawable.power_off);
                            }
                        } else {
                            Toast.makeText(context, R.string.setFail, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.setFail, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    // Forwards AQuery's callback into handleResponse, so the parent's handling and
                    // the icon update run for every reply.
                    handleResponse(url, object, status);
                }
            };

            // The command is addressed by the sub-device's name, and controlState carries the
            // target state.
            ApiClient.setControl(query, device.id, target.name, controlState, callback.progress(ProgressDialogs.create(context)));
        }
    };
    /**
     * Asks the server to change the device status for the user id stored in Prefs. The new state
     * is taken from the reply, not computed locally.
     */
    private View.OnClickListener statusListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            ApiClient.setDeviceStatus(query, Prefs.getString(context, "USERID"), device.id, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    try {
                        if (ApiClient.checkResponse(object)) {
                            // "scode" equal to "on", in any case, gives ON; any other value gives
                            // OFF.
                            device.status = (object.getJSONObject("resData").getString("scode").equalsIgnoreCase("on")) ? OnOffStatus.DEVICE_STATUS_ON : OnOffStatus.DEVICE_STATUS_OFF;
                            // A "status" of "disable" then overrides the result above. For
                            // example, scode "on" with status "disable" ends as Disable.
                            device.status = (object.getJSONObject("resData").getString("status").equalsIgnoreCase("disable")) ? OnOffStatus.DEVICE_STATUS_Disable : device.status;
                            views.topButton.setImageDrawable(getResources().getDrawable(device.getIconRes()));
                            refreshViews(views);
                        } else {
                            Toast.makeText(context, R.string.setFail, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.setFail, Toast.LENGTH_SHORT)
                                .show();
                    }
                    // Runs after success and after a JSON failure alike, so the icon always
                    // matches whatever device.status holds afterwards.
                    views.topButton.setImageResource(device.getIconRes());
                }
            }.progress(ProgressDialogs.create(context)));
        }
    };

    /**
     * Public so that code outside the class can attach it. The layout listener binds it to the
     * name label.
     */
    public View.OnClickListener renameListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View textEntryView = factory.inflate(R.layout.renamedialog, null);

            nameEdit = (EditText) textEntryView.findViewById(R.id.rename_title);
            // The dialog opens with the label's current text, and the next line places the cursor
            // at its end.
            nameEdit.setText(query.id(R.id.detail_name).getText());
            nameEdit.setCursorVisible(true);
            nameEdit.setSelection(query.id(R.id.detail_name).getText().length());

            AlertDialog.Builder builder = new AlertDialog.Builder(DeviceDetailActivity.this, R.style.AlertDialogCustom);

            builder.setView(textEntryView);
            builder.setTitle(getResources().getString(R.string.deviceDetail_changeTitle_title));

            builder.setPositiveButton(getString(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        @Override
                        @SuppressLint("StringFormatInvalid")
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // With no network the OK button only closes the dialog, and nothing is
                            // sent.
                            if (ApiClient.isNetworkAvailable(context)) {
                                String title = nameEdit.getText().toString();
                                device.title = title;
                                // An empty entry sends nothing.
                                if (!"".equals(title)) {
                                    // Carriage returns and newlines are removed before the length
                                    // check, so "ab\ncd" becomes "abcd" with length 4.
                                    title = title.replaceAll("\\r|\\n", "");
                                    int length = title.length();
                                    int limit = 20;
                                    // Names over 20 characters are rejected: a 21-character title
                                    // shows an error dialog whose message is formatted with 20,
                                    // and the method returns without calling the server.
                                    if (length > limit) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                                DeviceDetailActivity.this);
                                        builder.setTitle(String
                                                .format(getString(R.string.deviceDetail_changeTitle_error),
                                                        limit));
                                        builder.setNegativeButton(R.string.OK,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        dialog.cancel();
                                                    }
                                                });
                                        builder.show();
                                        return;
                                    }
                                    final String newName = title;
                                    AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {
                                        @Override
                                        public void callback(String url, JSONObject object, AjaxStatus status) {
                                            try {
                                                if (ApiClient.checkResponse(object)) {
                                                    // The label shows the title the server returns, so
                                                    // it reflects what was actually stored.
                                                    String title = object.getJSONObject("resData").getString("title");
                                                    views.nameLabel.setText(title);
                                                }
                                            } catch (Exception e) {
                                                // Any failure, including a null reply, is shown as a
                                                // toast with the exception's message.
                                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                                            }

                                        }
                                    };
                                    ApiClient.setDeviceTitle(query, AppConfig.sessionToken, device.id, newName, callback);
                                }
                            }
                        }
                    });

            builder.setNegativeButton(getResources().getString(R.string.Cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            builder.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // extract screen width
        DisplayMetrics dm = new DisplayMetrics();
        // Only the pixel width is kept from this first metrics read.
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;

        // android 5.0+ Statusbar color change hack
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusColor = ContextCompat.getColor(this,R.color.accentDark);
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(statusColor);
        }

        query = new AQuery(this);
        // From here on, context is the application rather than the activity, so toasts and
        // progress dialogs created later use it.
        context = getApplication();
        instance = this;
        // The holder starts empty. Its buttons are filled below, and its labels and photo are
        // filled by the layout listener.
        views = new DeviceDetailHolder(this);
        // The device must be found before the type switches below, because every later step reads
        // device.
        device = DeviceManager.findDevice(getIntent().getStringExtra("DEVICEID"));
        setContentView(R.layout.activity_device_detail);

        displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        // density and fontScale both start from scaledDensity, which follows the user's font size
        // setting.
        density = displayMetrics.scaledDensity;
        fontScale = displayMetrics.scaledDensity;
        screenHeight = displayMetrics.heightPixels;

        System.out.println("density=" + density + ",fontScale=" + fontScale);
        // density is truncated before multiplying, so a scaledDensity of 2.75 gives 2 × 75 = 150
        // px.
        titleHeight = ((int) density) * 75;
        marginSize = ((int) density) * 20;
        // Example for a 1080 px screen: "08" and "14" give 360, "18" gives 270, "11" gives 1080,
        // and any other code gives 540.
        switch (device.typeCode) {
            case "08":
                pageWidth = screenWidth / 3;
                break;
            case "18":
                pageWidth = screenWidth / 4;
                break;
            case "11":
                pageWidth = screenWidth;
                break;
            case "14":
                pageWidth = screenWidth / 3;
                break;
            default:
                pageWidth = screenWidth / 2;
                break;
        }

        rootLayout = (RelativeLayout) findViewById(R.id.Device_detail_RelativeLayout);

        bottomView = (LinearLayout) findViewById(R.id.device_detail_bottomView);
        topBar = (LinearLayout) findViewById(R.id.detail_activity_bar);

        // Sizes here depend on the laid-out height of the top area, which is only known after the
        // first layout pass. That pass comes after onCreate returns, so views.typeImage and
        // views.topButton, assigned further down in onCreate, are already set when this runs. The
        // listener removes itself partway through, so the whole body runs once.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        RelativeLayout topArea = (RelativeLayout) findViewById(R.id.device_detail_top_view);
                        topArea.setBackgroundColor(getResources().getColor(R.color.accent));
                        topBar.setBackgroundColor(getResources().getColor(R.color.accent));


                        // Example: a top area 600 px tall gives a photo size of 200 px.
                        photoSize = topArea.getHeight()/3;

                        // rightbutton
                        views.container = (android.widget.LinearLayout) findViewById(R.id.device_detail_rightButton_layout);
                        // The right-hand button column is 13% of the screen width, with a 3% right
                        // margin, so a 1080 px screen gives 140 px and 32 px.
                        views.container.getLayoutParams().width= (int) (screenWidth * 0.13F);
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) views.container.getLayoutParams();
                        layoutParams.rightMargin = (int) (screenWidth * 0.03F);
                        views.container.setLayoutParams(layoutParams);

                        // The value is truncated to whole pixels, so a 600 px top area gives 60.
                        fontScale = (int) (topArea.getHeight() * 0.1F);

                        // draw photo
                        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
                        int photoColor = Color.parseColor("#FFFFFF");
                        circle.setIntrinsicHeight(photoSize);
                        circle.setIntrinsicWidth(photoSize);

                        // The bounds reach photoSize on each side of the origin. The intrinsic
                        // width and height set above are what the ImageView uses to size the
                        // circle.
                        circle.setBounds(new Rect(-photoSize, -photoSize, photoSize, photoSize));
                        circle.getPaint().setColor(photoColor);

                        ImageView devicePhotoBackground = (ImageView) findViewById(R.id.device_photo_backgroud);
                        devicePhotoBackground.setImageDrawable(circle);

                        views.photoImage = (ImageView) findViewById(R.id.device_photo);
                        // The device photo is cropped to a circle of photoSize. Without a picture
                        // the view is left as it is until refreshViews fills in the default.
                        if (device.picture != null)
                            views.photoImage.setImageBitmap(ImageUtil.roundBitmap(device.picture, photoSize));
                        setDeviceImage(views.typeImage);

                        DisplayMetrics metric = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metric);
                        int width = metric.widthPixels;  // 屏幕宽度（像素）
                        int height = metric.heightPixels;  // 屏幕高度（像素）
                        ViewGroup.LayoutParams layoutParams2 = views.typeImage.getLayoutParams();
                        // The type image is made square at 22% of the screen width, so a 1080 px
                        // screen gives 237 px on each side.
                        layoutParams2.width = (int) (width * 0.22F);
                        layoutParams2.height = (int) (width * 0.22F);
                        views.typeImage.setLayoutParams(layoutParams2);

                        // The chooser result comes back to onActivityResult under
                        // PICK_IMAGE_CHOOSER_REQUEST_CODE, which leads on to cropping and
                        // uploading.
                        views.photoImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // offer camera and gallery sources in one chooser
                                startActivityForResult(CropImage.getPickImageChooserIntent(DeviceDetailActivity.this), CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE);
                            }
                        });

                        views.nameLabel = (TextView) findViewById(R.id.detail_name);
                        views.nameLabel.setText(device.title);

                        views.idLabel = (TextView) findViewById(R.id.detail_id);
                        // Example: "id : " followed by the device id, then " ver." and the
                        // version.
                        String id = "id : " + device.id + " ver." + device.version;
                        views.idLabel.setText(id);
                        views.nameLabel.setOnClickListener(renameListener);


                        // Above API 15 the newer removal method is used, and the older one
                        // otherwise. Both branches then refresh, and this is the first refresh
                        // with nameLabel and photoImage assigned.
                        if (Build.VERSION.SDK_INT > 15) {
                            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            refreshViews(views);
                        } else {
                            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            refreshViews(views);
                        }

                        // This runs after the refresh above, so its choices replace the ones
                        // refreshViews just made, such as showing lost_tag2 instead of lost_tag
                        // and greying out the power button of a lost socket.
                        views.lostTag = (ImageView) findViewById(R.id.device_detail_lost_tag);
                        // When a device is both lost and low on battery, the lost image is set
                        // last and is the one shown.
                        if (device.lost || device.batteryLow) {
                            if (device.batteryLow) {
                                views.lostTag.setImageResource(R.drawable.lowbattery);
                            }
                            if (device.lost) {
                                views.lostTag.setImageResource(R.drawable.lost_tag2);
                                if (device.deviceType == DeviceType.DeviceSocket) {
                                    views.topButton.setClickable(false);
                                    views.topButton.setColorFilter(getResources().getColor(R.color.button_disable), PorterDuff.Mode.SRC_ATOP);
                                }
                            } else if (device.deviceType == DeviceType.DeviceSocket) {
                                views.topButton.setClickable(true);
                                views.topButton.setColorFilter(null);
                            }
                            views.lostTag.setVisibility(View.VISIBLE);

                        } else {
                            // When the device is neither lost nor low on battery, the top button
                            // stays clickable.
                            views.topButton.setClickable(true);
                        }

                    }
                });
        // Assigned after the listener is registered but before the first layout pass, so the
        // listener can size and fill this view.
        views.typeImage = (ImageView) findViewById(R.id.device_type_image);

        views.backBtn = (ImageButton) findViewById(R.id.Device_detail_backBtn);
        views.backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the activity through the static instance, which is the most recently
                // created activity.
                instance.finish();
            }
        });
        views.topButton = (ImageButton) findViewById(R.id.button_top);
        views.bottomButton = (ImageButton) findViewById(R.id.button_bottom);
        views.offAlarmButton = (ImageButton) findViewById(R.id.button_offAlarm);

        // For sensors, the bottom button steps through sensitivity and the top button changes
        // status. For sockets, the top button switches power and the bottom button opens the
        // chart. Other device types get no listeners.
        switch (device.deviceType) {
            case DeviceSensor:
                views.bottomButton.setOnClickListener(sensitivityListener);
                views.offAlarmButton.setVisibility(View.INVISIBLE);

                views.topButton.setOnClickListener(statusListener);
                views.topButton.setImageResource(device.getIconRes());
                break;
            case DeviceSocket:
                views.topButton.setOnClickListener(powerListener);

                // chart button
                views.bottomButton.setImageDrawable(getResources().getDrawable(R.drawable.socket_chart));
                views.bottomButton.setOnClickListener(plotListener);

                views.offAlarmButton.setVisibility(View.INVISIBLE);
                views.offAlarmButton.setOnClickListener(offAlarmListener);
                views.offAlarmButton.setImageDrawable(getResources().getDrawable(R.drawable.wp_buzzer_off));

                try {
                    // A socket without sub-devices finishes the activity at once. The return skips
                    // the cursor, tabs and pager setup.
                    subDevice = ((SocketDevice) device).subDevices.get(0);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    finish();
                    return;
                }

                if (subDevice.status == OnOffStatus.DEVICE_STATUS_ON) {
                    views.topButton.setImageResource(R.drawable.power_on);
                } else {
                    views.topButton.setImageResource(R.drawable.power_off);
                }
                break;
            default:
                break;
        }

        // cursor
        cursor = (ImageView) findViewById(R.id.cursor);
        // The cursor is a 10 px tall bar, pageWidth wide, filled with the accent color.
        Bitmap cursorBitmap = Bitmap.createBitmap(pageWidth, 10, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(cursorBitmap);
        canvas.drawColor(getResources().getColor(R.color.accent));

        cursor.setImageBitmap(cursorBitmap);
        cursorWidth = pageWidth;

        DisplayMetrics dpMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dpMetrics);
        int windowWidth = dpMetrics.widthPixels;
        switch (device.typeCode) {
            case "08":
                // Because cursorWidth equals pageWidth, this is usually 0. For example, 1080 / 3 −
                // 360 = 0, and only uneven division leaves a pixel or so.
                cursorOffset = (windowWidth / 3 - cursorWidth) / 2;
                break;
            case "18":
                cursorOffset = (windowWidth / 4 - cursorWidth) / 2;
                break;
            case "14":
                cursorOffset = (windowWidth / 3 - cursorWidth) / 2;
                break;
            case "11":
                cursorOffset = ((windowWidth - cursorWidth) / 2);
                // A single-page "11" device has nothing to point at, so the cursor is hidden.
                cursor.setVisibility(View.GONE);
                break;
            default:
                cursorOffset = ((windowWidth / 2 - cursorWidth) / 2);
                break;
        }

        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0);
        cursor.setImageMatrix(matrix);


        tabText1 = (TextView) this.findViewById(R.id.cursor_text1);
        tabText2 = (TextView) this.findViewById(R.id.cursor_text2);
        tabText3 = (TextView) this.findViewById(R.id.cursor_text3);
        tabText4 = (TextView) this.findViewById(R.id.cursor_text4);

        // Each tab carries the index of the page it selects, from 0 to 3.
        tabText1.setOnClickListener(new PageTabClickListener(this, 0));
        tabText2.setOnClickListener(new PageTabClickListener(this, 1));
        tabText3.setOnClickListener(new PageTabClickListener(this, 2));
        tabText4.setOnClickListener(new PageTabClickListener(this, 3));

        // The case labels are matched by value, not by position. "11" falls through into default,
        // which hides tabs 1, 3 and 4 and leaves only tab 2. Default alone hides tabs 3 and 4.
        switch (device.typeCode) {
            case "11":
                tabText1.setVisibility(View.GONE);
            default:
                tabText3.setVisibility(View.GONE);
                tabText4.setVisibility(View.GONE);
                break;
            case "08":
                tabText3.setVisibility(View.VISIBLE);
                tabText4.setVisibility(View.GONE);
                break;
            case "18":
                tabText3.setVisibility(View.VISIBLE);
                tabText4.setVisibility(View.VISIBLE);
                break;
            case "14":
                tabText3.setVisibility(View.VISIBLE);
                tabText4.setVisibility(View.GONE);
                break;
        }


        viewPager = (CustomViewPager) this.findViewById(R.id.device_detail_pager);

        pagerAdapter = new DevicePagerAdapter(getSupportFragmentManager());

        // arguments for every page
        Bundle bundle = new Bundle();
        bundle.putString("deviceID", device.id);
        bundle.putString("isInternal", "false");
        // Page order must match the visible tabs and pageWidth. "11" gives Scheduler only, "08"
        // gives History, Scheduler and SetTemp (internal), "14" History, Scheduler and TempSet
        // (external), "18" both temperature pages, and the rest give History and Scheduler.
        if (!device.typeCode.equals("11")) {
            DeviceHistoryFragment deviceHistoryFragment = new DeviceHistoryFragment();
            deviceHistoryFragment.setArguments(bundle);

            pagerAdapter.addFragment(deviceHistoryFragment);
        }

        // Stored in the static field so that refreshTask can call onRefresh on it after a poll.
        DeviceDetailActivity.statusFragment = new DeviceSchedulerFragment();
        statusFragment.setArguments(bundle);
        pagerAdapter.addFragment(statusFragment);
        if (device.typeCode.equals("18") || device.typeCode.equals("08")) {
            BaseFragment fragment = new SetTempFragment();
            fragment.setArguments(bundle);
            pagerAdapter.addFragment(fragment);
        }
        if (device.typeCode.equals("18") || device.typeCode.equals("14")) {
            BaseFragment tempSetFragment = new TempSetFragment();
            tempSetFragment.setArguments(bundle);
            pagerAdapter.addFragment(tempSetFragment);
        }

        viewPager.setAdapter(pagerAdapter);
        // The page at the adapter's index is marked active before any page change has happened.
        // TabPageChangeListener then handles later switches and moves the cursor.
        pagerAdapter.fragments.get(pagerAdapter.index).setActive();
        viewPager.setOnPageChangeListener(new TabPageChangeListener(this));


        tabText1.setText(R.string.History);
        tabText1.setWidth(pageWidth);

        // The second tab reads Timer for sockets and off time for sensors. Other types keep the
        // text from the layout.
        switch (device.deviceType) {
            case DeviceSocket:
                tabText2.setText(R.string.Timer);
                break;
            case DeviceSensor:
                tabText2.setText(R.string.off_time);
                break;
            default:
                break;
        }
        tabText2.setWidth(pageWidth);

        // The third tab shows external temperature for "14" and internal temperature otherwise.
        // The fourth tab is always external.
        tabText3.setText(device.typeCode.equals("14") ? R.string.external_temp : R.string.internal_temp);
        tabText3.setWidth(pageWidth);

        tabText4.setText(R.string.external_temp);

        tabText4.setWidth(pageWidth);

        // This refresh comes before the first layout pass, so the existing comment on refreshViews
        // applies to it.
        refreshViews(views);
    }

    /**
     * Static, so it reads the static device and DeviceManager.application. Unknown type codes fall
     * to the same image as "04". "05" and "07" share an image, as do "08" and "18", and "04" and
     * "10".
     */
    public static void setDeviceImage(ImageView imageView) {
        Bitmap image;
        // Every branch decodes the full resource afresh on each call, using the application's
        // resources rather than an activity's.
        switch (device.typeCode) {
            default:
            case "04":
                image = BitmapFactory.decodeResource(DeviceManager.application.getResources(), R.drawable.wt04);
                break;
            case "05":
                image = BitmapFactory.decodeResource(DeviceManager.application.getResources(), R.drawable.wt05_07);
                break;
            case "06":
                image = BitmapFactory.decodeResource(DeviceManager.application.getResources(), R.drawable.wt06);
                break;
            case "07":
                image = BitmapFactory.decodeResource(DeviceManager.application.getResources(), R.drawable.wt05_07);
                break;
            case "08":
                image = BitmapFactory.decodeResource(DeviceManager.application.getResources(), R.drawable.wt08);
                break;
            case "09":
                image = BitmapFactory.decodeResource(DeviceManager.application.getResources(), R.drawable.wt09);
                break;
            case "10":
                image = BitmapFactory.decodeResource(DeviceManager.application.getResources(), R.drawable.wt04);
                break;
            case "11":
                image = BitmapFactory.decodeResource(DeviceManager.application.getResources(), R.drawable.wp05_large);
                break;
            case "12":
                image = BitmapFactory.decodeResource(DeviceManager.application.getResources(), R.drawable.wt12);
                break;
            case "13":
                image = BitmapFactory.decodeResource(DeviceManager.application.getResources(), R.drawable.wt13);
                break;
            case "14":
                image = BitmapFactory.decodeResource(DeviceManager.application.getResources(), R.drawable.wt14);
                break;
            case "18":
                image = BitmapFactory.decodeResource(DeviceManager.application.getResources(), R.drawable.wt08);
                break;
        }

        imageView.setImageBitmap(image);
    }


    /**
     * Every exception is swallowed. The call at the end of onCreate runs before the layout
     * listener assigns nameLabel and photoImage, so that call stops at its first line without effect.
     */
    private void refreshViews(DeviceDetailHolder views) {
        try {
            views.nameLabel.setText(device.title);
            // This unrounded bitmap is replaced a few lines below by the rounded version or the
            // default photo.
            views.photoImage.setImageBitmap(device.picture);
            switch (device.deviceType) {
                case DeviceSensor:
                    // Sensors get both icons from the device's current state. Other types keep the
                    // icons set in onCreate or by their own callbacks.
                    views.topButton.setImageResource(device.getIconRes());
                    views.bottomButton.setImageResource(device.getStatusIcon());
                    break;
                default:
                    break;
            }
            // A null picture falls back to the photo_default resource, so the header never shows
            // an empty photo once photoSize is known.
            if(device.picture!=null){
                views.photoImage.setImageBitmap(ImageUtil.roundBitmap(device.picture,photoSize));
            }else{
                views.photoImage.setImageBitmap(ImageUtil.roundBitmap(BitmapFactory.decodeResource(getApplication()
                                .getResources(),R.drawable.photo_default),
                        photoSize));
            }
            // bottomButton is hidden only for non-socket devices with at most one sensitivity level.
            // Sockets keep it visible as the chart button.
            if (device.sensitivityLevels > 1) {
                views.bottomButton.setVisibility(View.VISIBLE);
                views.bottomButton.setImageResource(device.getStatusIcon());
            } else if (device.deviceType != DeviceType.DeviceSocket) {
                views.bottomButton.setVisibility(View.INVISIBLE);
            }

            // For sockets the alarm button stays invisible, though its image is switched to the
            // buzzer-click drawable.
            if (device.deviceType.equals(DeviceType.DeviceSocket)) {
                views.offAlarmButton.setVisibility(View.INVISIBLE);
                views.offAlarmButton.setImageDrawable(getResources().getDrawable(R.drawable.wp_buzzer_click));
            }

            // The lost tag is looked up again on each call, because the holder may not have it yet
            // on the first refresh.
            views.lostTag = (ImageView) findViewById(R.id.device_detail_lost_tag);
            if (device.lost || device.batteryLow) {
                if (device.batteryLow) {
                    views.lostTag.setImageResource(R.drawable.lowbattery);
                }
                // A lost device gets the lost tag and a grey MULTIPLY tint on its photo. A lost
                // socket's power button also stops taking taps.
                if (device.lost) {
                    views.lostTag.setImageResource(R.drawable.lost_tag);
                    views.photoImage.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                    if (device.deviceType == DeviceType.DeviceSocket) {
                        views.topButton.setClickable(false);
                    }
                } else {
                    views.photoImage.setColorFilter(null);
                }
                views.lostTag.setVisibility(View.VISIBLE);
            } else {
                // When the device is neither lost nor low on battery, the top button takes taps
                // again.
                views.topButton.setClickable(true);
            }
        } catch (Exception e) {
        }

    }

    /**
     * The crop activity returns to onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE. That
     * branch uploads the cropped file.
     */
    private void startCrop(Uri imageUri) {
        // 200x200 output with a fixed 1:1 aspect ratio
        CropImage.activity(imageUri).setRequestedSize(200, 200, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
                .setAspectRatio(1, 1).start(this);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 0 to 3 go through photoPicker: 0 crops the camera output, 1 crops a
        // gallery uri, 2 uploads a file named by the "image" extra inside PHOTO_DIR, and 3 uploads
        // the picker's current file.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case (0):
                    photoPicker.cropImage(photoPicker.cameraUri);
                    break;
                case (1):
                    //select image file from gallery
                    photoPicker.cropImage(data.getData());
                    break;
                case (2):
                    String path = PhotoPicker.PHOTO_DIR + data.getStringExtra("image");
                    uploadPhoto(path, new File(path));
                    break;
                case (3):// upload file from camera app/gallery
                    uploadPhoto(photoPicker.currentPhotoPath, photoPicker.photoFile);
                    break;
            }
        }

        // handle result of the image source chooser
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE
                && resultCode == Activity.RESULT_OK) {
            // no data uri or a capture action means the camera was used
            boolean isCamera = true;
            // Example: a reply with a content uri and a null action counts as the gallery, so that
            // uri is cropped. A reply with no data counts as the camera.
            if (data != null && data.getData() != null) {
                String action = data.getAction();
                isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
            }
            // The camera path uses the cropper's capture output uri, and the gallery path uses the
            // returned uri.
            Uri imageUri = isCamera || data.getData() == null ? CropImage.getCaptureImageOutputUri(this) : data.getData();

            // For API >= 23 we need to check specifically that we have permissions to read external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED &&
                    CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {

                // request permissions and handle the result in onRequestPermissionsResult()
                cropUri = imageUri;
                // Request code 201 is the one onRequestPermissionsResult checks before starting
                // the crop with cropUri.
                requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
            } else {
                // no permissions required or already granted, can start crop image activity
                startCrop(imageUri);
            }
        }

        // upload the cropped picture
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The result is null when the crop returns no data. It is read only on RESULT_OK.
            CropImage.ActivityResult result = data != null ? (CropImage.ActivityResult) data.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_RESULT) : null;
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = result.getUri();
                // The cropped image is uploaded from its local file path, which is used both as
                // the bitmap source and as the file sent.
                File file = new File(uri.getPath());

                uploadPhoto(uri.getPath(), file);
            }
        }
    }

    /**
     * Runs the upload off the UI thread. Nothing happens when the path is empty or the file is
     * missing. The preview is shown before the upload finishes, and device.picture is set only
     * when the server accepts it; a refusal shows a toast. AppException failures are only logged.
     */
    private void uploadPhoto(final String currentPhotoPath, final File file) {
        // The network upload must not run on the UI thread, so the work happens in doInBackground,
        // and every view change is posted back with runOnUiThread.
        new AsyncTask<String, Void, String>() {

            private String uploadImage() {
                Bitmap bitmap = null;
                // No bitmap is loaded unless the path is non-empty and the file exists, and
                // without a bitmap nothing is uploaded.
                if (!StringUtils.isEmpty(currentPhotoPath) && file.exists()) {
                    bitmap = BitmapUtils.loadScaledBitmap(currentPhotoPath);
                }

                if (bitmap != null) {
                    final Bitmap finalBitmap = bitmap;
                    final JSONObject jsonObject;
                    try {
                        // The preview is shown at 200 px before the upload starts, so a failed
                        // upload still leaves it on screen.
                        DeviceDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                views.photoImage.setImageBitmap(ImageUtil.roundBitmap(finalBitmap, 200));
                            }
                        });
                        AppContext application = (AppContext) getApplicationContext();
                        // This is a blocking call made on the worker thread, and its text reply is
                        // parsed as JSON on the next line.
                        String uploadResponse = PictureUploader.uploadPicture(application, file, device.id, AppConfig.sessionToken);
                        jsonObject = new JSONObject(uploadResponse);
                        // Only an accepted reply stores the bitmap in device.picture, which later
                        // refreshes then draw.
                        if (ApiClient.checkResponse(jsonObject)) {
                            device.picture = finalBitmap;
                        }else{
                            DeviceDetailActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context,"Fail to upload image, please try again.",Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (
                            JSONException e) {
                        // the cloud refused the picture
                        e.printStackTrace();
                        DeviceDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context,"Fail to upload image, please try again.",Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (AppException e) {
                        e.printStackTrace();
                    }
                }
                // The result is always null, and no onPostExecute uses it.
                return null;
            }

            @Override
            protected String doInBackground(String... params) {
                return uploadImage();
            }
        }.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 201) {
            // Only the first grant result is checked, and cropUri must have been saved by
            // onActivityResult.
            if (cropUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCrop(cropUri);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Setting the flag only pauses the server requests. Clearing it for a socket replaces any
     * pending poll with one a second later; for other types the regular seven-second chain simply
     * continues.
     */
    public final void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (!refreshing && device.deviceType == DeviceType.DeviceSocket) {
            AQUtility.removePost(refreshTask);
            AQUtility.postDelayed(refreshTask, 1000);
        }
    }

    /**
     * A self-rescheduling poll: every branch reposts it 7 seconds later. onResume starts the chain
     * and onPause stops it.
     */
    final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // With no network, a non-cancelable dialog with the no-network layout is built once
            // and shown again on later outages. Both steps are skipped while the activity is
            // finishing.
            if (!ApiClient.isNetworkAvailable(DeviceDetailActivity.this)) {
                if (progressDialog == null) {
                    if (!isFinishing()) {
                        progressDialog = ProgressDialog.show(
                                DeviceDetailActivity.this, null, null, true);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(null);
                        // ColorDrawable(0) is fully transparent, so only the custom content view
                        // shows.
                        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                        progressDialog.setContentView(R.layout.progressdialog_trans_no_network);
                    }
                } else if (!isFinishing()) {
                    progressDialog.show();
                }
                AQUtility.removePost(refreshTask);
                AQUtility.postDelayed(refreshTask, 7000);
            } else {
                // The dialog is cancelled but kept, so a later outage can show the same dialog
                // again.
                if (progressDialog != null) {
                    progressDialog.cancel();
                }

                if (!refreshing) {
                    if (device.deviceType == DeviceType.DeviceSocket) {
                        // Sockets reload their sub-devices along with the details, so subDevice's
                        // power state can be read from the reply.
                        ApiClient.getDeviceDetailsWithSubDevices(query, Prefs.getString(getApplicationContext(), "USERID"), device.id, new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String s, JSONObject object, AjaxStatus status) {
                                super.callback(s, object, status);
                                try {
                                    object.toString();
                                    if (ApiClient.checkResponse(object)) {
                                        JSONObject resData = object.getJSONObject("resData");
                                        ((SocketDevice) device).parse(resData);
                                        // "L" of sub-device "00" sets the power state: 0 means off
                                        // and any other value means on. For example, L = 1 shows
                                        // power_on.
                                        int config = resData.getJSONObject("subDevicesFeverData").getJSONObject("00").getInt("L");
                                        if (config == 0) {
                                            subDevice.status = OnOffStatus.DEVICE_STATUS_OFF;
                                            views.topButton.setImageDrawable(getResources().getDrawable(R.drawable.power_off));
                                        } else {
                                            subDevice.status = OnOffStatus.DEVICE_STATUS_ON;
                                            views.topButton.setImageDrawable(getResources().getDrawable(R.drawable.power_on));
                                        }
                                        refreshViews(views);
                                        statusFragment.onRefresh();
                                    }
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        });

                    }
                    // Sensors use the plain details call. Here the scheduler page refreshes before
                    // the header, the reverse of the socket order.
                    if (device.deviceType == DeviceType.DeviceSensor) {
                        ApiClient.getDeviceDetails(query, Prefs.getString(DeviceDetailActivity.this, "USERID"), device.id, new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String s, JSONObject object, AjaxStatus status) {
                                super.callback(s, object, status);
                                try {
                                    if (ApiClient.checkResponse(object)) {
                                        JSONObject resData = object.getJSONObject("resData");
                                        device.parse(resData);
                                        statusFragment.onRefresh();
                                        refreshViews(views);
                                    }
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        });

                    }
                }
                // Removing before posting keeps a single pending poll even if setRefreshing or
                // onResume posted one already.
                AQUtility.removePost(refreshTask);
                AQUtility.postDelayed(refreshTask, 7000);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first means a resume never starts a second polling chain alongside one already
        // waiting.
        AQUtility.removePost(refreshTask);
        AQUtility.postDelayed(refreshTask, 7000);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.detail_activity_background));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the pending poll so nothing is scheduled while paused. The next onResume starts
        // the chain again.
        AQUtility.removePost(refreshTask);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
