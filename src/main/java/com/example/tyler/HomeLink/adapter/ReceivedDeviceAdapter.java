/*
 * Lists the ids of devices shared with the user, each row having accept and reject buttons. Either
 * button calls respond with the row position. When the network is available, respond sends an
 * accept or reject share request for that id through ApiClient. If the response is accepted, it
 * removes the id from items and invalidates the list. Because items is the same list given to
 * ArrayAdapter, removing from it changes what getItem and getCount return.
 */
package com.example.tyler.HomeLink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.tyler.HomeLink.ajax.ProgressDialogs;
import com.example.tyler.HomeLink.common.ApiClient;

import hk.com.hundredpercent.HomeLink.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReceivedDeviceAdapter extends ArrayAdapter<String> {

    final Context context;
    final String tag = this.getClass().getSimpleName();
    /**
     * Backing list shared with ArrayAdapter; respond removes entries from it directly.
     */
    List<String> items;
    private final String homeId;
    /**
     * Used for both accept and reject requests.
     */
    AQuery query;


    public ReceivedDeviceAdapter(Context context, List<String> items, String homeId) {
        super(context, R.layout.received_device_list_item, items);
        this.items = items;
        this.context = context;
        this.homeId = homeId;
        query = new AQuery(this.context);
    }

    /**
     * check true accepts the share and false rejects it; both requests use the same callback. With
     * no network, nothing is sent and no message is shown.
     */
    final void respond(boolean check, final int position) {
        if (ApiClient.isNetworkAvailable(context)) {
            // The id is read now, but the callback removes by the captured position, so it removes
            // whatever item sits at that index when the response arrives.
            String id = items.get(position);

            AjaxCallback<JSONObject> ajax = new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    try {
                        // Only a response that checkResponse accepts removes the row; a
                        // JSONException shows its message in a short toast, and other exceptions
                        // end the callback with no message.
                        if (ApiClient.checkResponse(json)) {
                            items.remove(position);
                            // Invalidating makes the list rebuild its rows from the shortened
                            // list.
                            notifyDataSetInvalidated();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            }.progress(ProgressDialogs.create(context));

            if (check) {
                ApiClient.acceptShare(query, homeId, id, ajax);
            } else {
                ApiClient.rejectShare(query, homeId, id, ajax);
            }
        }
    }

    @Override
    public final View getView(
            final int position, View convertView, ViewGroup parent) {


        String device = getItem(position);
        ReceivedViewHolder holder;
        // A view is inflated without a parent and given a holder only once; a recycled view reuses
        // the holder stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.received_device_list_item, null);
            holder = new ReceivedViewHolder();
            holder.acceptButton = (ImageView) convertView.findViewById(R.id.received_devices_accept);
            holder.rejectButton = (ImageView) convertView.findViewById(R.id.received_devices_reject);
            holder.idView = (TextView) convertView.findViewById(R.id.received_devices_id);
            convertView.setTag(holder);
        }

        try {
            holder = (ReceivedViewHolder) convertView.getTag();

            // bound on every call so a recycled row acts on the position it now shows
            holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    respond(true, position);
                }
            });
            holder.rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    respond(false, position);
                }
            });
            // Shows the id string exactly as received.
            holder.idView.setText(device);
        } catch (Exception e) {
            e.getMessage();
        }
        return convertView;
    }
}
