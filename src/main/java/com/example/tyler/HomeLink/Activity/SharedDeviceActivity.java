/*
 * Shows the device ids shared with the current user and lets them accept all of them at once.
 * onCreate reads USERID from Prefs, binds the views through AQuery into a SharedDeviceHolder, and
 * attaches a ReceivedDeviceAdapter built over deviceIds. If the network is available, it fetches
 * the shared ids with ApiClient.getShare and refills deviceIds. The accept-all button sends the
 * same list through ApiClient.acceptShareList and clears the adapter when the reply passes
 * checkResponse. Both requests show a dialog from ProgressDialogs.create while they run.
 */
package com.example.tyler.HomeLink.Activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import com.example.tyler.HomeLink.adapter.ReceivedDeviceAdapter;
import com.example.tyler.HomeLink.ajax.ProgressDialogs;
import com.example.tyler.HomeLink.common.ApiClient;
import com.example.tyler.HomeLink.prefs.Prefs;

import hk.com.hundredpercent.HomeLink.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedDeviceActivity extends Activity {
    AQuery aQuery;
    /**
     * Replaced by a fresh holder in onCreate before any view is stored on it.
     */
    SharedDeviceHolder views = new SharedDeviceHolder(this);
    ReceivedDeviceAdapter adapter;
    String userId;
    /**
     * The list handed to the adapter; the getShare callback refills this same list object and then
     * notifies the adapter, and accept-all sends it unchanged.
     */
    List<String> deviceIds = new ArrayList<>();
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_device);

        aQuery = new AQuery(this);
        context = this;
        // Read once here and used by the adapter and by both requests.
        userId = Prefs.getString(getApplication(), "USERID");

        views = new SharedDeviceHolder(this);
        views.backButton = aQuery.id(R.id.received_devices_back).getImageView();
        views.listView = aQuery.id(R.id.received_devices_list).getListView();
        views.listView.setBackgroundColor(getResources().getColor(R.color.accent));
        views.acceptAllButton = aQuery.id(R.id.received_devices_accept_all).getImageView();
        views.relativeLayout = (RelativeLayout)findViewById(R.id.shared_device_topView);
        views.relativeLayout.setBackgroundColor(getResources().getColor(R.color.accent));

        views.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            SharedDeviceActivity.this.finish();
            }
        });

        adapter = new ReceivedDeviceAdapter(this, deviceIds, userId);
        views.listView.setAdapter(adapter);
        views.acceptAllButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

            // An empty adapter only gets a toast, so no request is sent with nothing to accept.
            if (adapter.isEmpty()) {

                Toast.makeText(context,"No received devices",Toast.LENGTH_SHORT).show();

            } else {

                // Sends the whole deviceIds list. The adapter is cleared only when checkResponse
                // accepts the reply. A rejected reply or any exception leaves the list as it was,
                // with no message.
                ApiClient.acceptShareList(aQuery, userId, deviceIds, new AjaxCallback<JSONObject>() {

                    public void callback(String url, JSONObject json, AjaxStatus status) {

                        try {

                            if (ApiClient.checkResponse(json)) {

                                adapter.clear();
                                adapter.notifyDataSetInvalidated();

                            }
                        } catch (JSONException ex) {

                        }  catch (Exception ex) {

                        }
                    }

                }.progress(ProgressDialogs.create(context)));

            }
            }
        });

            //check internet connection
            if(ApiClient.isNetworkAvailable(context)) {

                // Runs only when ApiClient.isNetworkAvailable is true; otherwise the list stays
                // empty and no message is shown.
                ApiClient.getShare(aQuery, userId,  new AjaxCallback<JSONObject>(){

                   public void callback(String url, JSONObject json, AjaxStatus status) {


                try {



                if (ApiClient.checkResponse(json)) {

                // Expects resData to be an object holding a "deviceid" array of strings; any other
                // shape throws JSONException, handled below.
                JSONArray values = json.getJSONObject("resData").getJSONArray("deviceid");
                // Cleared before refilling, so a repeated response replaces the ids instead of
                // appending duplicates.
                deviceIds.clear();

                for (int i=0;i<values.length();i++){

                String id = values.getString(i);
                deviceIds.add(id);
                }

                adapter.notifyDataSetInvalidated();

                }
                }catch (JSONException ex) {

                // JSON shape errors show the exception message; any other exception is swallowed
                // and the list keeps its previous contents.
                Toast.makeText(context,ex.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
                }  catch (Exception ex) {

                }
                }
                }.progress(ProgressDialogs.create(context)));
            }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.accent));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the accent background on every resume, so it also runs after onRestart.
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.accent));
    }
}
