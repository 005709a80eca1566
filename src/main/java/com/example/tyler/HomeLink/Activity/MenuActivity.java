/*
 * Hosts the main screen of the app: a navigation drawer beside a fragment container that starts on
 * the device list, plus a server poll that runs while the activity is in the foreground. onCreate
 * reads the poll interval from stored preferences, wires the drawer and its header, shows the
 * device list, then starts a password-session check and a firmware check, both asynchronous.
 * onResume posts pollTask, which reschedules itself every interval; onPause and onStop remove it.
 * Each poll updates a shared-device badge on the drawer menu and asks DeviceManager to refresh.
 * The static progressDialog is shared by the poll, the session check and logout. A successful
 * logout clears preferences and restarts at LoginActivity in a fresh task.
 */
package com.example.tyler.HomeLink.Activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.example.tyler.HomeLink.common.ApiClient;
import com.example.tyler.HomeLink.device.DeviceListFragment;
import com.example.tyler.HomeLink.device.SensorListFragment;
import com.example.tyler.HomeLink.device.DeviceRoomFragment;
import com.example.tyler.HomeLink.device.OnFragmentInteractionListener;
import com.example.tyler.HomeLink.device.OnDeviceRoomInteractionListener;
import com.example.tyler.HomeLink.device.RoomFragment;
import com.example.tyler.HomeLink.device2.AppConfig;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.example.tyler.HomeLink.prefs.Prefs;

import hk.com.hundredpercent.HomeLink.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself in onCreate as the listener for drawer item clicks, so onNavigationItemSelected
 * below handles every drawer entry.
 */
public class MenuActivity extends FragmentActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnFragmentInteractionListener, OnDeviceRoomInteractionListener {
    // Static reference to the NavigationView for use elsewhere.
    static NavigationView navigationView;
    // Pre-instantiated instances of the fragments we are allowing the user to
    // navigate between.
    Fragment[] fragments = {DeviceListFragment.getInstance(),
            DeviceRoomFragment.getInstance(),
            RoomFragment.getInstance(),
            SensorListFragment.getInstance()};
    /**
     * Reassigned to this in onCreate, showToolbar and the logout branch, and used as the context
     * for every Prefs read.
     */
    Context context;
    /**
     * AQuery bound to this activity and passed to every ApiClient request. The logout branch
     * recreates it before sending the logout request.
     */
    AQuery aQuery;
    /**
     * Poll and retry delay in milliseconds. The 7000 default is overwritten in onCreate from the
     * stored APPINTERVAL string, so "5000" gives five seconds between polls.
     */
    long interval = 7000;
    Toolbar toolbar;
    /**
     * Singleton fetched in onCreate. pollTask calls refreshDeviceList on it each round, and the
     * logout paths clear DeviceManager.instance.
     */
    DeviceManager poller;
    /**
     * Cached in onCreate before the first showFragment call, which depends on it.
     */
    private FragmentManager fragmentManager;
    // Property to hold a progressBar
    public static ProgressDialog progressDialog = null;
    /**
     * Static, assigned in onCreate and looked up again in onBackPressed. showFragment and the
     * drawer handlers read it.
     */
    public static DrawerLayout drawerLayout;

    // Method to showFragment the specific Fragment on the container.
    private void showFragment(Fragment newFragment) {
        // First make sure we close the drawer
        drawerLayout.closeDrawer(GravityCompat.START);

        // Each call pushes one back-stack entry. After the default device list is added in
        // onCreate the count is 1, and onBackPressed uses that count to decide between popping and
        // finishing.
        fragmentManager.beginTransaction()
                .replace(R.id.container, newFragment)
                .addToBackStack(null)
                .commit();
    }

    // Fill the fragment's arguments with the stored session values and the app version.
    private void setFragmentArguments(Fragment fragment) {
        // A fresh bundle per fragment. The stored values are read at this moment, so later
        // preference changes do not reach a fragment that already has its arguments.
        Bundle bundle = new Bundle();
        bundle.putString("USERID", Prefs.getString(context, "USERID"));
        bundle.putString("APPINTERVAL", Prefs.getString(context, "APPINTERVAL"));
        bundle.putString("TOKEN", Prefs.getString(context, "TOKEN"));
        bundle.putString("USERNAME", Prefs.getString(context, "USERNAME"));
        bundle.putString("PASSWORD", Prefs.getString(context, "PASSWORD"));
        bundle.putString("SAVED_DEVICE_LIST", Prefs.getString(context, "SAVED_DEVICE_LIST"));
        bundle.toString();
        // If the package lookup fails, only APPVERSION is missing from the bundle; the other keys
        // are still set.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            bundle.putString("APPVERSION", version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Arguments must be set before the fragment is attached. Both callers call this method
        // before showFragment.
        fragment.setArguments(bundle);
    }

    // Showing a transparent progressDialog utilities
    final void showProgressDialog() {
        if (!isFinishing()) {
            progressDialog = ProgressDialog.show(MenuActivity.this, null, null, true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(null);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setContentView(R.layout.progressdialog_trans);
        }
    }
    /**
     * Each run ends by removing and re-posting itself. At most one copy stays pending, even though
     * onResume also posts it.
     */
    final Runnable pollTask = new Runnable() {

        public void run() {

            try {
                // Check whether is there a network available
                if (!ApiClient.isNetworkAvailable(MenuActivity.this)) {
                    if (progressDialog != null) {
                        if (!isFinishing()) {
                            progressDialog.show();
                        }
                    } else {
                        showProgressDialog();
                    }


                    // Swaps the dialog to the no-network layout. The next successful share reply
                    // cancels it.
                    progressDialog.setContentView(R.layout.progressdialog_trans_no_network);
                    AQUtility.removePost(pollTask);
                    AQUtility.postDelayed(pollTask, interval);
                    return;
                }

                // The request is asynchronous. The reschedule at the end of run does not wait for
                // this callback, so a slow reply can arrive after the next poll starts.
                ApiClient.getShare(aQuery, Prefs.getString(getApplicationContext(), "USERID"), new
                        AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject json, AjaxStatus status) {
                                try {

                                    // The badge and dialog change only when checkResponse accepts
                                    // the reply. Otherwise they keep their current state.
                                    if (ApiClient.checkResponse(json)) {
                                        JSONObject resData = json.getJSONObject("resData");
                                        JSONArray deviceIds = resData.getJSONArray("deviceid");
                                        TextView countView;
                                        ImageView countImg;
                                        // The badge is the action view of the shared_device drawer
                                        // item, reached through the static navigationView that
                                        // onCreate assigns before the first poll.
                                        View actionView = navigationView.getMenu().findItem(R.id.shared_device).getActionView();
                                        // No shared devices hides the badge and clears its bubble
                                        // image.
                                        if (deviceIds.length() == 0){
                                            actionView.setVisibility(View.GONE);
                                            countImg = (ImageView) (actionView.findViewById(R.id.received_devices_item_background));
                                            countImg.setImageDrawable(null);
                                        }else {
                                            // Show the number of devices shared to you
                                            actionView.setVisibility(View.VISIBLE);
                                            // The count is the number of ids in the array; three
                                            // ids give the text "3".
                                            String count = String.valueOf(deviceIds.length());
                                            countView = (TextView) (actionView.findViewById(R.id.received_devices_item_text));
                                            countView.setText(count);
                                            countImg = (ImageView) (actionView.findViewById(R.id.received_devices_item_background));
                                            countImg.setImageDrawable(getResources().getDrawable(R.drawable.bubble_share_on));
                                            // Shrink the bubble image to 80% of the navigation icon size
                                            float scaling = 0.8f;
                                            // Height is 0.8 times the navigation icon dimension in
                                            // pixels, truncated by the cast. A 72 px icon size
                                            // gives a 57 px bubble.
                                            actionView.findViewById(R.id.received_devices_item_background).getLayoutParams().height = (int) (scaling * getResources().getDimension(R.dimen.design_navigation_icon_size));
                                        }
                                        // The first accepted reply dismisses the dialog that
                                        // onCreate shows, or the no-network dialog from an earlier
                                        // round.
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.cancel();
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any parsing or view failure is only printed, and the badge
                                    // keeps its previous state.
                                    e.printStackTrace();
                                }

                            }
                        }
                );
                // Poll the device list status
                poller.refreshDeviceList();
                AQUtility.removePost(pollTask);
                AQUtility.postDelayed(pollTask, interval);
            } catch (NullPointerException e) {
                poller.refreshDeviceList();
                e.printStackTrace();
            }
        }

    };


    /**
     * Attached in onCreate to the drawer header's change-password text. The "Activity" extra tells
     * ResetPasswordActivity that it was opened from this screen.
     */
    View.OnClickListener resetPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(context, ResetPasswordActivity.class);
            intent.putExtra("Activity", "Menu");
            startActivity(intent);
        }
    };

    /**
     * Fetches the server's pw_session and compares it with the stored PW_SESSION. A match does
     * nothing. A mismatch sends a logout request: success clears preferences and opens
     * LoginActivity, while failure runs this whole check again after interval. A rejected first
     * response also does nothing.
     */
    final void checkPasswordSession() {

        ApiClient.getAlertMode(aQuery, Prefs.getString(context, "USERID"), new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);
                try {
                    if (ApiClient.checkResponse(json)) {
                        JSONObject resData = json.getJSONObject("resData");
                        // A missing key throws JSONException, which ends the check with only a
                        // printed trace.
                        String password_session = resData.getString("pw_session");
                        // For example, a stored "a1" and a server "b2" count as a mismatch and
                        // trigger logout.
                        if (password_session == null || !password_session.equals(Prefs.getString(context, "PW_SESSION"))) {
                            ApiClient.logout(aQuery, Prefs.getString(context, "USERID"), Prefs.getString(context, "TOKEN"), new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url, JSONObject json, AjaxStatus status) {
                                    try {
                                        // The dialog appears when the logout reply arrives and is
                                        // cancelled at once if the reply is accepted.
                                        if (progressDialog == null) {
                                            showProgressDialog();
                                        } else if (!isFinishing()) {
                                            progressDialog.show();
                                        }
                                        if (ApiClient.checkResponse(json)) {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.cancel();

                                            }
                                            // Clears the DeviceManager singleton reference before
                                            // the preferences are wiped.
                                            DeviceManager.instance = null;
                                            // The background step only posts to the UI thread, so
                                            // the preference clearing and activity switch all run
                                            // on the main thread.
                                            new AsyncTask() {

                                                @Override
                                                protected Object doInBackground(Object... params) {
                                                    try {

                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {

                                                                // Clears preferences through Prefs.clearPreserving,
                                                                // then sets FIRSTOPEN to false afterwards so the
                                                                // clear does not undo it.
                                                                Prefs.clearPreserving(MenuActivity.this);
                                                                Prefs.putBoolean(MenuActivity.this, "FIRSTOPEN", false);
                                                                Toast.makeText(MenuActivity.this, "Logout successfully", Toast.LENGTH_SHORT).show();
                                                                Intent intent = new Intent(MenuActivity.this, LoginActivity.class);
                                                                // CLEAR_TASK together with NEW_TASK makes
                                                                // LoginActivity the root of a new task, so Back
                                                                // cannot return here. finish also ends this
                                                                // activity.
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                startActivity(intent);
                                                                finish();
                                                            }
                                                        });
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    return null;
                                                }

                                            }.execute(new Object());
                                        } else {
                                            // A failed logout starts the whole check again one
                                            // interval later. It keeps repeating while the session
                                            // still differs and logout keeps failing.
                                            AQUtility.postDelayed(new Runnable() {
                                                public void run() {
                                                    checkPasswordSession();
                                                }
                                            }, interval);

                                        }
                                    } catch (JSONException jsone) {

                                        // A JSON error shows its message as a toast. Any other
                                        // exception is swallowed without a retry.
                                        Toast.makeText(MenuActivity.this, jsone.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                    }

                                }

                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });

    }

    /**
     * Called from onCreate and from the check_update drawer item. A newrelease of "Y", in any
     * case, opens a confirm dialog whose OK sends the upgrade request and ignores its reply. "N"
     * shows a no-update toast. Any other value, a rejected response or an exception shows nothing.
     */
    private void checkFirmwareUpdate() {
        ApiClient.getFirmware(aQuery, Prefs.getString(getApplicationContext(), "USERID"), new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        try {
                            if (ApiClient.checkResponse(json)) {
                                JSONObject resData = json.getJSONObject("resData");
                                if (resData != null) {
                                    String nr = resData.getString("newrelease");
                                    if (nr.equalsIgnoreCase("Y")) {
                                        // The dialog is built on the activity itself, because a
                                        // dialog needs an activity window.
                                        new android.app.AlertDialog.Builder(MenuActivity.this)
                                                .setTitle(R.string.firmware_updateAvailable_title)
                                                .setMessage(R.string.firmware_updateAvailable_body)
                                                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        ApiClient.upgradeFirmware(aQuery, Prefs.getString(getApplicationContext(), "USERID"), new AjaxCallback<JSONObject>() {
                                                            @Override
                                                            public void callback(String url, JSONObject json, AjaxStatus status) {
                                                            }
                                                        });
                                                    }
                                                })
                                                .show();

                                    } else if (nr.equalsIgnoreCase("N")) {
                                        Toast.makeText(context, R.string.firmware_noUpdate_title, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } catch (JSONException jsone) {

                        } catch (Exception e) {
                        }
                    }
                }
        );

    }


    /**
     * Returns true for every item, so the clicked entry is displayed as selected.
     */
    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem) {
        // Catch the menu item id and handle all the navigation logic for our
        // NavigationView
        int id = menuItem.getItemId();

        if (id == R.id.device) {
            DeviceListFragment deviceFr = new DeviceListFragment();
            setFragmentArguments(deviceFr);
            // Compares the class of the fragment now in the container. Only a different class is
            // replaced, so repeated taps on Devices do not stack duplicates, and the new instance
            // is dropped when the list is already shown.
            if (!getFragmentManager().findFragmentById(R.id.container).getClass().equals(deviceFr.getClass())) {
                showFragment(deviceFr);
            }

            showToolbar();
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (id == R.id.shared_device) {
            Intent intent = new Intent(this, SharedDeviceActivity.class);
            startActivity(intent);
            showToolbar();
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (id == R.id.check_update) {
            // Unlike the other entries, this one leaves the drawer open while the firmware check
            // runs.
            checkFirmwareUpdate();
        } else if (id == R.id.terms) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", AppConfig.homePageUrl);
            startActivity(intent);
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (id == R.id.about) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", AppConfig.wifiHelpUrl);
            startActivity(intent);
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (id == R.id.userGuide) {

            Intent intent = new Intent(this, WebViewActivity.class);
            // The manual's address is appended to an online document viewer's embed URL so that
            // WebViewActivity can render the file.
            intent.putExtra("url", "http://drive.google.com/viewerng/viewer?embedded=true&url=" + AppConfig.manualDownloadUrl);
            startActivity(intent);
            drawerLayout.closeDrawer(GravityCompat.START);

        } else if (id == R.id.logout) {
            drawerLayout.closeDrawer(GravityCompat.START);
            // Resets context and aQuery to this activity before the confirm dialog and logout
            // request use them.
            context = this;
            aQuery = new AQuery(this);
            new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.profile_Logout_title)
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Without a network the dialog closes with no request and no message.
                            if (ApiClient.isNetworkAvailable(MenuActivity.this)) {

                                ApiClient.logout(aQuery, Prefs.getString(context, "USERID"), Prefs.getString(context, "TOKEN"), new AjaxCallback<JSONObject>() {
                                    @Override
                                    public void callback(String url, JSONObject json, AjaxStatus status) {
                                        try {
                                            // Shows the dialog when the reply arrives; an accepted
                                            // reply cancels it immediately below.
                                            if (progressDialog == null) {
                                                showProgressDialog();
                                            } else if (!isFinishing()) {
                                                progressDialog.show();
                                            }
                                            if (ApiClient.checkResponse(json)) {
                                                if (progressDialog != null && progressDialog.isShowing()) {
                                                    progressDialog.cancel();

                                                }
                                                // The same logout sequence as in
                                                // checkPasswordSession: drop the singleton, clear
                                                // preferences, open LoginActivity in a new task.
                                                DeviceManager.instance = null;
                                                new AsyncTask() {

                                                    @Override
                                                    protected Object doInBackground(Object... params) {
                                                        try {

                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    Prefs.clearPreserving(MenuActivity.this);
                                                                    Prefs.putBoolean(MenuActivity.this, "FIRSTOPEN", false);
                                                                    Toast.makeText(MenuActivity.this, "Logout successfully", Toast.LENGTH_SHORT).show();
                                                                    Intent intent = new Intent(MenuActivity.this, LoginActivity.class);
                                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                    startActivity(intent);
                                                                    finish();
                                                                }
                                                            });
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        return null;
                                                    }

                                                }.execute(new Object());


                                            } else {
                                                // A rejected logout only shows a toast and hides the
                                                // dialog. Unlike the session check, it does not
                                                // retry.
                                                Toast.makeText(context, "Logout fail, try again later.", Toast.LENGTH_SHORT).show();
                                                if (progressDialog != null && progressDialog.isShowing()) {
                                                    progressDialog.cancel();

                                                }

                                            }

                                        } catch (JSONException jsone) {

                                            Toast.makeText(MenuActivity.this, jsone.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                        }

                                    }

                                });


                            }
                        }
                    })
                    .show();
        }
        return true;
    }


    /**
     * Also resets context to this activity, which onNavigationItemSelected relies on through its
     * showToolbar calls.
     */
    public final void showToolbar() {
        context = this;
        toolbar.setVisibility(View.VISIBLE);
    }

    /**
     * With more than one back-stack entry, pops the top and finishes if the fragment that was on
     * top was a device list. With one or none, finishes when the drawer is closed or closes it
     * when open. For example, after onCreate the count is 1, so Back with a closed drawer finishes
     * the activity.
     */
    @Override
    public void onBackPressed() {
        // Refreshes the static drawer reference before it is read below.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (getFragmentManager().getBackStackEntryCount() > 1) {
            Fragment currentFragment = getFragmentManager().findFragmentById(R.id.container);
            getFragmentManager().popBackStackImmediate();
            // The class is read from the fragment captured before the pop, not from the one now
            // shown.
            if (currentFragment.getClass().equals(DeviceListFragment.class))
                finish();

        } else {
            if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                finish();
            }
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
            Fragment currentFragment = getFragmentManager().findFragmentById(R.id.container);
            currentFragment.toString();

            // Restores the toolbar when the device list is the fragment shown after Back,
            // including when the drawer was only closed.
            if (currentFragment.getClass().equals(DeviceListFragment.class))
                showToolbar();


        }
    }

    /**
     * The order matters: context is set before any Prefs read, fragmentManager before
     * showFragment, and the static navigationView before the first poll in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_menu);
        aQuery = new AQuery(context);


        // Long.parseLong throws NumberFormatException if the stored APPINTERVAL is not a decimal
        // number, and nothing here catches it. "7000" gives a 7000 ms interval.
        interval = Long.parseLong(Prefs.getString(context, "APPINTERVAL"));


        fragmentManager = getFragmentManager();

        // Publishes the stored USERID as AppConfig.sessionToken.
        AppConfig.sessionToken = Prefs.getString(getApplication(), "USERID");

        poller = DeviceManager.getInstance(
                getApplication());

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        android.support.v7.app.ActionBarDrawerToggle drawerToggle;
        // The two zero arguments are the drawer-open and drawer-close accessibility description
        // resources.
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(
                this, /* host Activity */
                drawerLayout, /* DrawerLayout object */
                toolbar, /* Toolbar */
                0, 0
        );


        // This local variable shadows the static field. The static field is assigned later from a
        // second lookup of the same view id.
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        final View headerLayout = navigationView.inflateHeaderView(R.layout.nav_header_menu);
        headerLayout.findViewById(R.id.nav_imageview);
        TextView nav_changePassword = (TextView) headerLayout.findViewById(R.id.nav_changePassword);

        TextView nav_userId = (TextView) headerLayout.findViewById(R.id.nav_userid);
        if (nav_userId != null) {
            String username = Prefs.getString(context, "USERNAME");
            // Shows the username up to the '@', so "name@domain" becomes "name". A value without
            // '@' makes indexOf return -1, and substring then throws
            // StringIndexOutOfBoundsException.
            nav_userId.setText(username.substring(0, username.indexOf("@")));
        }

        nav_changePassword.setOnClickListener(resetPasswordListener);


        // With the drawer indicator disabled, the toolbar shows the profile drawable and sends its
        // clicks to the listener below, which opens or closes the drawer itself.
        drawerToggle.setDrawerIndicatorEnabled(false);

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.profile_white, this.getTheme());
        drawerToggle.setHomeAsUpIndicator(drawable);
       drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout != null) {
                    if (drawerLayout.isDrawerVisible(GravityCompat.START))
                        drawerLayout.closeDrawer(GravityCompat.START);
                    else
                        drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });

        //Synchronize the state of the drawer indicator/affordance with the linked DrawerLayout
        drawerToggle.syncState();

        // Pass all the item click logic to this class, which implements OnNavigationItemSelectedListener
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }
        // Instantiate and set fragment args for our Device List Fragment and display it by default
        DeviceListFragment deviceFr = new DeviceListFragment();
        // Builds the default device list with fresh arguments. It becomes the first back-stack
        // entry.
        setFragmentArguments(deviceFr);

        showFragment(deviceFr);


        try {
            NavigationView menuView = (NavigationView) findViewById(R.id.nav_view);
            // pollTask reads this static field to find the shared-device badge.
            MenuActivity.navigationView = menuView;
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            MenuItem appVersion = menuView.getMenu().findItem(R.id.version_num);
            // A versionName of "1.2" produces the title "HomeLink ver1.2".
            appVersion.setTitle("HomeLink ver" + version.toString());

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Both checks are asynchronous, so the dialog shown between them appears at once. It stays
        // until a poll's accepted share reply cancels it.
        checkPasswordSession();
        showProgressDialog();
        checkFirmwareUpdate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the pending post is removed. A share request already in flight can still deliver
        // its callback.
        AQUtility.removePost(pollTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called from the main thread, so runOnUiThread runs this block immediately.
        runOnUiThread(new Runnable() {
            public void run() {
                toolbar.setBackgroundColor(getResources().getColor(R.color.accent));
                getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.accent));
                // With an empty back stack, the toolbar is shown again.
                if (getFragmentManager().getBackStackEntryCount() == 0)
                    showToolbar();

            }

        });

        AQUtility.removePost(pollTask);
        // The first poll after resuming runs after 200 ms rather than a full interval. The removal
        // before it keeps a single pending copy.
        AQUtility.postDelayed(pollTask, 200);

        // Status bar colouring needs API 21, so older devices keep the default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusColor = ContextCompat.getColor(this, R.color.accentDark);
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Stops polling before the superclass stops the activity, matching onPause.
        AQUtility.removePost(pollTask);
        super.onStop();
    }
}
