/*
 * Keeps the app's shared device list and the bitmaps used to draw devices, and wraps the server
 * calls that change devices. getInstance builds one instance on first use, which decodes every
 * bitmap and registers it as the RequestQueue's listener; devices stays null until then, so the
 * static helpers need getInstance called first. refreshDeviceList and onResult both rebuild the
 * list from a response whose resData holds device objects. They reuse existing Device objects by
 * id, choose SocketDevice, LightDevice or Device for new ids, and then broadcast
 * "DeviceListUpdated". Reset, removal and reordering reload the list after the server accepts
 * them; sharing only shows a toast.
 */
package com.example.tyler.HomeLink.device2;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.tyler.HomeLink.ajax.ProgressDialogs;
import com.example.tyler.HomeLink.common.ApiClient;
import com.example.tyler.HomeLink.schedule.request.JsonCallback;
import com.example.tyler.HomeLink.schedule.request.RequestQueue;

import hk.com.hundredpercent.HomeLink.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceManager implements JsonCallback
{
    /**
     * Replaced by each getInstance call; every ApiClient request here goes through it.
     */
    private static AQuery aQuery;
    /**
     * Null until the first getInstance. Updates clear and refill this same list, so references
     * held elsewhere see the new contents.
     */
    public static ArrayList<Device> devices;

    /**
     * The bitmaps are decoded once in the constructor and shared by all callers; later getInstance
     * calls do not reload them.
     */
    public static Bitmap wt04Grid;
    public static Bitmap addIcon;
    public static Bitmap wt05Grid;
    public static Bitmap wt06Grid;
    public static Bitmap wt08Grid;
    public static Bitmap wt09Grid;
    public static Bitmap wt12Grid;
    public static Bitmap wt13Grid;
    public static Bitmap wt14Grid;
    public static Bitmap listWt04;
    public static Bitmap listWt05;
    public static Bitmap listWt06;
    public static Bitmap listWt08;
    public static Bitmap listWt09;
    public static Bitmap listWt12;
    public static Bitmap listWt13;
    public static Bitmap listWt14;
    public static Bitmap listWt04Off;
    public static Bitmap listWt05Off;
    public static Bitmap listWt06Off;
    public static Bitmap listWt08Off;
    public static Bitmap listWt09Off;
    public static Bitmap listWt12Off;
    public static Bitmap listWt13Off;
    public static Bitmap listWt14Off;

    public static Bitmap wl01Grid;
    public static Bitmap wl02Grid;
    public static Bitmap listWp01;
    public static Bitmap wp01Grid;
    public static Bitmap listWp01Off;
    public static Bitmap wp05Grid;

    /**
     * True until refreshDeviceList gets its first accepted response; onResult never changes it.
     */
    public boolean initialLoad = true;

    private RequestQueue syncManager;

    /**
     * Overwritten by every getInstance call; used for broadcasts, toasts and the progress dialog.
     */
    public static Application application;
    public static DeviceManager instance;

    private DeviceManager(Application mApplication) {
        application = mApplication;
        devices = new ArrayList<>();

        aQuery = new AQuery(mApplication);
        aQuery.toString();
        wt04Grid = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.wt04_grid);
        addIcon = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.add);
        syncManager = RequestQueue.getInstance(aQuery);
        // Registers this object on the queue; onResult is the JsonCallback method it implements
        // for that listener role.
        syncManager.listener = this;

        wt05Grid = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.wt05_07_grid);
        wt06Grid = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.wt06_grid);
        wt08Grid = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.wt08_grid);
        wt09Grid = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.wt09_grid);
        wt12Grid = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.wt12_grid);
        wt13Grid = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.wt13_grid);
        wt14Grid = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.wt14_grid);

        listWt04 = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.list_wt04);
        listWt05 = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.list_wt05_07);
        listWt06 = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.list_wt06);
        listWt08 = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.list_wt08);
        listWt09 = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.list_wt09);
        listWt12 = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.list_wt12);
        listWt13 = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.list_wt13);
        listWt14 = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.list_wt14);

        listWt04Off = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.list_wt04_off);
        listWt05Off = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.list_wt05_07_off);
        listWt06Off = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.list_wt06_off);
        listWt08Off = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.list_wt08_off);
        listWt09Off = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.list_wt09_off);
        listWt12Off = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.list_wt12_off);
        listWt13Off = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.list_wt13_off);
        listWt14Off = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.list_wt14_off);

        wl01Grid = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.wl01_grid);
        wl02Grid = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.wl02_grid);

        listWp01 = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.list_wp01);
        wp01Grid = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.wp01_grid);
        listWp01Off = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.list_wp01_off);

        wp05Grid = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.wp05_grid);

    }

    /**
     * Only the first call constructs. Later calls with another Application keep the old devices
     * and bitmaps but swap application and aQuery.
     */
    public static DeviceManager getInstance(Application mApplication) {
        if(instance == null) {
            instance = new DeviceManager(mApplication);
        }
        DeviceManager.application = mApplication;
        aQuery = new AQuery(mApplication);
        return instance;
    }

    /**
     * Linear scan that returns the first device whose id matches ignoring case, or null when none
     * does.
     */
    public static Device findDevice(String mDeviceId) {
        Device ret = null;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).id.equalsIgnoreCase(mDeviceId)) {
                ret = devices.get(i);
                break;
            }
        }
        return ret;
    }

    /**
     * Keeps the devices whose typeCode maps to Socket, in list order; the cast assumes each of
     * those was built as a SocketDevice.
     */
    public static ArrayList<SocketDevice> getSocketDevices() {
        ArrayList<SocketDevice> sockets = new ArrayList<>();
        for (Device temp : devices) {
            if (getDeviceType(temp.typeCode).equals("Socket")) {
                sockets.add((SocketDevice) temp);
            }
        }
        return sockets;
    }

    /**
     * Only "11" is Socket, and "20", "21" and "22" are Light; every other code, unknown ones
     * included, falls to Sensor. A null code throws, as any switch on a null String does.
     */
    public static String getDeviceType (String code) {
        String mType;
        switch (code) {
            case "11":
                mType = "Socket";
                break;
            case "20":
                mType = "Light";
                break;
            case "21":
                mType = "Light";
                break;
            case "22":
                mType = "Light";
                break;
            default:
                mType = "Sensor";
                break;
        }
        return mType;
    }

    /**
     * Calls ApiClient.resetChange with mDialog as the AQuery progress dialog and reloads the list
     * only when checkResponse accepts the reply; a rejected reply or a JSONException leaves the
     * list as it was.
     */
    public final void refreshDeviceListWithDialog(final AlertDialog mDialog) {
        AjaxCallback<JSONObject> ajaxCallback = new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    if (ApiClient.checkResponse(json)) {
                        refreshDeviceList();
                    }
                } catch (JSONException e) {
                    //ignore
                }
            }

        };
        ajaxCallback.progress(mDialog);
        ApiClient.resetChange(aQuery, AppConfig.sessionToken, ajaxCallback);
    }

    /**
     * Builds the new contents in tempList and only swaps them into devices and broadcasts once
     * every entry has parsed.
     */
    public final void refreshDeviceList() {
        AjaxCallback<JSONObject> ajaxCallback = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                JSONArray resData;
                JSONObject mDevice;
                Device mAdd;
                ArrayList<Device> tempList = new ArrayList<>();
                try {
                    // A rejected reply returns before initialLoad or devices change.
                    if (!ApiClient.checkResponse(json)) {
                        return;
                    }
                    if (initialLoad) {
                        initialLoad = false;
                    }
                    resData = new JSONArray(json.getString("resData"));
                    for (int i = 0; i < resData.length(); i++) {
                        mDevice = resData.getJSONObject(i);
                        // A known id reuses its object and refreshes it through parse, so objects
                        // held by other screens stay current.
                        mAdd = findDevice(mDevice.getString("id"));
                        if (mAdd == null) {
                            String deviceId = mDevice.getString("id");
                            // An unknown id of fewer than 7 characters has no type code, so it is
                            // dropped from the new list.
                            if (deviceId.length() >= 7) {
                                // Characters 5 and 6 of the id are the type code. For example, an
                                // id "abcde21x" gives "21", which getDeviceType maps to Light, so
                                // a LightDevice is created.
                                String mDeviceType = deviceId.substring(5, 7);
                                if (getDeviceType(mDeviceType).equalsIgnoreCase("Socket")) {
                                    mAdd = new SocketDevice(mDevice);
                                } else if (getDeviceType(mDeviceType).equalsIgnoreCase("Light")) {
                                    mAdd = new LightDevice(mDevice);
                                } else {
                                    mAdd = new Device(mDevice);
                                }
                            } else {
                                continue;
                            }
                        } else {
                            mAdd.parse(mDevice);
                        }
                        // List order follows the order of the response.
                        tempList.add(mAdd);
                    }
                } catch (JSONException e) {
                    // Any JSON error abandons the whole update: devices keeps its old contents and
                    // no broadcast goes out.
                    e.getMessage();
                    return;
                }
                devices.clear();
                devices.addAll(tempList);

                // Receivers listen for the action "DeviceListUpdated"; the extra carries the same
                // string.
                Intent mIntent = new Intent("DeviceListUpdated");
                mIntent.putExtra("DeviceListUpdated", "DeviceListUpdated");
                application.sendBroadcast(mIntent);
            }

            @Override
            public void failure(int code, String message) {
                super.failure(code, message);
            }
        };
        // The dialog comes from ProgressDialogs.create on the Application, and the request times
        // out after 3000 ms.
        ajaxCallback.progress(ProgressDialogs.create(application));
        ajaxCallback.timeout(3 * 1000);
        ApiClient.getDeviceList(aQuery, AppConfig.sessionToken, ajaxCallback);
    }

    /**
     * Same rebuild as refreshDeviceList. Known sockets take their note from LegacyCache.entries; an
     * id missing there gives a null note.
     */
    @Override
    public final void onResult(JSONObject mJson) {
        mJson.toString();
        JSONArray resData;
        JSONObject mDevice;
        Device mAdd;
        ArrayList<Device> tempList = new ArrayList<>();
        try {
            if (!ApiClient.checkResponse(mJson)) {
                return;
            }
            resData = new JSONArray(mJson.getString("resData"));
            for (int i = 0; i < resData.length(); i++) {
                mDevice = resData.getJSONObject(i);
                mAdd = findDevice(mDevice.getString("id"));
                if (mAdd == null) {
                    String deviceId = mDevice.getString("id");
                    if (deviceId.length() >= 7) {
                        String mDeviceType = deviceId.substring(5, 7);
                        // Testing for "11" directly picks the same class as getDeviceType's Socket
                        // case, because no other code maps to Socket.
                        if (mDeviceType.equals("11")) {
                            mAdd = new SocketDevice(mDevice);
                        } else if (getDeviceType(mDeviceType).equals("Light")) {
                            mAdd = new LightDevice(mDevice);
                        } else {
                            mAdd = new Device(mDevice);
                        }
                    } else {
                        continue;
                    }
                } else {
                    mAdd.parse(mDevice);
                    // The note is overwritten only for ids already in devices; new SocketDevice
                    // objects skip this step. The cast relies on a typeCode of "11" meaning a
                    // SocketDevice.
                    if (mAdd.typeCode.equals("11")) {
                        ((SocketDevice) mAdd).note = LegacyCache.entries.get(mAdd.id);
                    }
                }
                tempList.add(mAdd);
            }
        } catch (JSONException e) {
            e.getMessage();
            return;
        }
        // Same replace-and-broadcast as refreshDeviceList, reached only when every entry parsed;
        // no progress dialog is involved here.
        devices.clear();
        devices.addAll(tempList);

        Intent mIntent = new Intent("DeviceListUpdated");
        mIntent.putExtra("DeviceListUpdated", "DeviceListUpdated");
        application.sendBroadcast(mIntent);
    }

    /**
     * Shows the success toast only when checkResponse accepts the reply and the failure toast only
     * on a JSONException; a rejected reply shows nothing.
     */
    public final void shareDevice(String email, String deviceId, AlertDialog dialog) {
        AjaxCallback<JSONObject> ajaxCallback = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                //判断接口是否响应成功
                try {
                    if (ApiClient.checkResponse(json)) {
                        Toast.makeText(application, R.string.deviceList_share_success, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(application, R.string.deviceList_share_fail, Toast.LENGTH_LONG).show();
                    e.getLocalizedMessage();
                }
            }
        };
        ajaxCallback.progress(dialog);
        ApiClient.shareDevice(aQuery, AppConfig.sessionToken, deviceId, email, ajaxCallback);
    }

    /**
     * Unbinds through the ajax JsonCallback, whose onValidResponse runs the base handling first
     * and then reloads the list.
     */
    public final void removeDevice(String deviceId) {
        ApiClient.unbindDevice(aQuery, AppConfig.sessionToken, deviceId, new com.example.tyler.HomeLink.ajax.JsonCallback(application, true) {
            @Override
            protected void onValidResponse(String url, JSONObject json, AjaxStatus status) {
                super.onValidResponse(url, json, status);
                refreshDeviceList();
            }
        });
    }

    /**
     * Sends SortedDevices to setDeviceSequence with progress as the dialog and reloads the list
     * once the reply is accepted; a JSONException is swallowed and leaves the list unchanged.
     */
    public final void submitDeviceOrder(String[] SortedDevices, AlertDialog progress) {
        Arrays.toString(SortedDevices);
        AjaxCallback<JSONObject> ajaxCallback = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                json.toString();
                try {
                    if (ApiClient.checkResponse(json)) {
                        refreshDeviceList();
                    }
                } catch (JSONException e) {
                    //ignore
                }
            }
        };
        ajaxCallback.progress(progress);
        ApiClient.setDeviceSequence(aQuery, AppConfig.sessionToken, SortedDevices, ajaxCallback);
    }
}
