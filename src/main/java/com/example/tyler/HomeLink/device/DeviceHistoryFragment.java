/*
 * Shows a device's status history in a list and refreshes it by polling the server. `onCreateView`
 * looks up the device from the `deviceID` argument and attaches an adapter over `history`.
 * `refreshTask` is posted in `onAttach` and then reposts itself every `APPINTERVAL` until
 * `onDetach` removes it. On each run it fetches only while `active` is set and the network is
 * available. A good response's `resData` is parsed into `DeviceStatus` objects, which replace the
 * adapter's contents.
 */
package com.example.tyler.HomeLink.device;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import com.example.tyler.HomeLink.adapter.HistoryListAdapter;
import com.example.tyler.HomeLink.common.ApiClient;
import com.example.tyler.HomeLink.device2.Device;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.example.tyler.HomeLink.device2.DeviceStatus;
import com.example.tyler.HomeLink.prefs.Prefs;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import hk.com.hundredpercent.HomeLink.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class DeviceHistoryFragment extends BaseFragment {
  Context context;
  AQuery query;
  Device device;

  private final String className = getClass().getSimpleName();
  private ListView historyList;
  HistoryListAdapter historyAdapter;
  List<DeviceStatus> history = new ArrayList<>();

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View result = inflater.inflate(R.layout.fragment_device_history, container, false);

    context = getContext();
    query = new AQuery(context);

    historyList = (ListView) result.findViewById(R.id.deviceHistory_listView);

    device = DeviceManager.findDevice(getArguments().getString("deviceID"));
    String deviceID = device.id;

    historyAdapter = new HistoryListAdapter(context, history);
    historyAdapter.device = device;
    historyList.setAdapter(historyAdapter);

    return result;
  }

  /**
   * Reads `context`, `query` and `device`, which are set in `onCreateView`.
   */
  Runnable refreshTask = new Runnable() {

    @Override
    public final void run() {
        if (active) {
            if (ApiClient.isNetworkAvailable(context)) {
                ApiClient.getDeviceHistory(query, device.id, new AjaxCallback<JSONObject>() {

                    @Override
                    public final void callback(String url, JSONObject json, AjaxStatus status) {
                        try {
                            json.toString();
                            if (ApiClient.checkResponse(json)) {
                                ObjectMapper mapper = new ObjectMapper();
                                // `resData` holds the list as a JSON string; the parsed list
                                // replaces `history`, and the adapter is cleared and refilled from
                                // it.
                                history = mapper.readValue(json.getString("resData"), new TypeReference<List<DeviceStatus>>() {
                                });
                                historyAdapter.clear();
                                historyAdapter.addAll(history);
                                historyAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            // On a parse or JSON error the error is only printed, and the list
                            // keeps its previous contents.
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

      // Reschedules even when inactive or offline, so polling keeps going until `onDetach`.
      // `Long.parseLong` throws if the stored interval is missing or not numeric.
      AQUtility.postDelayed(refreshTask, Long.parseLong(Prefs.getString(context, "APPINTERVAL")));
    }
  };

  @Override
  public final void onAttach(Context context) {
    super.onAttach(context);
    AQUtility.post(refreshTask);
  }

  @Override
  public final void onDetach() {
    super.onDetach();
    // Stops the loop by removing the pending post; a request already in flight still delivers its
    // callback.
    AQUtility.removePost(refreshTask);
  }
}
