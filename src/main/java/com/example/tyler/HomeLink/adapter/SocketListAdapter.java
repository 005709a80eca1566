/*
 * Backs a list of socket devices, one row each, showing the device's picture, title, lost and
 * low-battery badges, and a power icon taken from its first sub-device. Two flags, checkMode and
 * sortMode, switch the rows between a normal state and selection states. In the normal state a tap
 * opens DeviceDetailActivity and the power icon sends an on/off command through ApiClient. In the
 * selection states a tap toggles the device's selected field and a radio button shows it.
 * Listeners find their device through the row position that getView stores as a view tag, and they
 * read the shared devices list. Changing either mode invalidates the data set so every row is
 * rebuilt.
 */
package com.example.tyler.HomeLink.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.example.tyler.HomeLink.Activity.DeviceDetailActivity;
import com.example.tyler.HomeLink.Layout_Tools.ImageUtil;
import com.example.tyler.HomeLink.ajax.JsonCallback;
import com.example.tyler.HomeLink.ajax.ProgressDialogs;
import com.example.tyler.HomeLink.common.ApiClient;
import com.example.tyler.HomeLink.device2.Device;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.example.tyler.HomeLink.device2.OnOffStatus;
import com.example.tyler.HomeLink.device2.Schedule;
import com.example.tyler.HomeLink.device2.SocketDevice;

import hk.com.hundredpercent.HomeLink.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class SocketListAdapter extends ArrayAdapter<SocketDevice> {
    /**
     * Same list passed to the superclass, so getItem(i) and devices.get(i) return the same device.
     */
    List<SocketDevice> devices;
    Context context;

    boolean sortMode;
    boolean checkMode;
    /**
     * Set true by both notify methods and at the start of getView, and false at its end; because
     * getView sets it first, its inflation check always passes.
     */
    private boolean dirty = false;
    /**
     * Count of selected devices kept by checkChangeListener, one step per change; entering sort
     * mode resets it to zero.
     */
    int checkedCount;

    /**
     * Overwritten on each getView call, so it refers only to the row bound last.
     */
    SocketViewHolder viewHolder;
    private SocketDevice currentItem;

    AQuery query;




    public void setCheckMode(boolean checkMode){
        this.checkMode = checkMode;
        // Invalidation also sets dirty, and getView then rebuilds each row with the check-mode
        // visibility.
        notifyDataSetInvalidated();
    }



    public void setSortMode(boolean sortMode){
        this.sortMode = sortMode;
        // Leaving sort mode clears every device's selection; entering it restarts the count at
        // zero.
        if(!sortMode){
            for(SocketDevice sd: devices)
                sd.selected = false;
        }else {
            checkedCount = 0;
        }
        notifyDataSetInvalidated();
    }



    public SocketListAdapter(final Context context, List<SocketDevice> devices) {

        // Rows come from wp_device_list_cell, inflated in getView, rather than from this resource
        // id.
        super(context, R.id.tag_dslv, devices);
        this.devices = devices;
        this.context = context;
        // One AQuery bound to the context is shared by all power requests.
        query = new AQuery(context);
    }

    /**
     * Toggles the device's first sub-device. It sends "00" when that sub-device is on and "01"
     * when it is off. It does nothing when subDevices is null or empty.
     */
    private View.OnClickListener powerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // The tag is the row position set in getView.
            int index = (Integer)v.getTag();
            SocketDevice sd = devices.get(index);
            if(sd.subDevices!=null && !sd.subDevices.isEmpty()) {
                final Schedule sub = sd.subDevices.get(0);
                final boolean isOn = sub.status == OnOffStatus.DEVICE_STATUS_ON;
                String p = isOn ? "00" : "01";
                ApiClient.setControl(query, sd.id, sub.name, p, new JsonCallback(getContext(), false){
                    @Override
                    public void handleResponse(String url, JSONObject json, AjaxStatus status) {
                        super.handleResponse(url, json, status);
                        try {
                            // The local status is flipped only after checkResponse accepts the
                            // reply, and the list then redraws so the icon matches; a rejected
                            // reply leaves the status unchanged.
                            if(ApiClient.checkResponse(json)){
                                sub.status = isOn ? OnOffStatus.DEVICE_STATUS_OFF : OnOffStatus.DEVICE_STATUS_ON;
                                notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }.progress(ProgressDialogs.create(context)));
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

            int index = (Integer)buttonView.getTag();
            // Each event moves the count by one, so checking three rows and unchecking one leaves
            // 2.
            devices.get(index).selected = isChecked;

            if(isChecked)
                checkedCount++;
            else
                checkedCount--;
        }
    };

    private View.OnLongClickListener deleteLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            // Deletion is only offered in normal mode, but returning true consumes the long click
            // in every mode.
            if(!checkMode && !sortMode) {
                int index = (Integer)v.getTag();
                final SocketDevice item = getItem(index);
                // The device title fills the format string; Cancel and OK both close the dialog,
                // but only OK asks DeviceManager to remove the device by its id.
                AlertDialog alert = new AlertDialog.Builder(context)
                        .setTitle(String.format(context.getString(R.string.deviceList_deleteDevice_title), item.title))
                        .setNegativeButton(R.string.Cancel, new DeleteOnClickListener())
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                            }
                        })
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DeviceManager.instance.removeDevice(item.id);
                            }
                        })
                        .create();
                alert.show();
            }
            return true;
        }
    };

    private class DeleteOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Cancelling rather than dismissing also fires the dialog's OnCancelListener, which
            // here does nothing.
            dialogInterface.cancel();
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (Integer)v.getTag();

            Intent intent;

            SocketDevice sd = devices.get(index);

            // In either selection mode the tap toggles the selection and updates the radio button,
            // found among the tapped view's siblings through its parent.
            if(sortMode || checkMode){
                sd.selected = !sd.selected;
                AppCompatRadioButton button = (AppCompatRadioButton)(((View)v.getParent()).findViewById(R.id.wpdevice_list_item_radioBtn));
                button.setChecked(sd.selected);
            }

            if(!sortMode && !checkMode)
            {
                // Normal mode opens the device's detail screen and passes its id as DEVICEID.
                intent = new Intent(getContext(),DeviceDetailActivity.class);
                intent.putExtra("DEVICEID", sd.id);
                getContext().startActivity(intent);
            }
        }
    };


    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // Setting dirty here makes the condition below true on every call, so each row is inflated
        // and wired afresh and a recycled view is never reused.
        dirty = true;
        currentItem = devices.get(position);
        if(view == null || dirty){
            view = LayoutInflater.from(getContext()).inflate(R.layout.wp_device_list_cell,
                    parent, false);

            // Held in a final local so the logo listener can update this row's radio button.
            final AppCompatRadioButton button = (AppCompatRadioButton)view.findViewById(R.id.wpdevice_list_item_radioBtn);

            viewHolder = new SocketViewHolder();
            viewHolder.logoView = (ImageView) view.findViewById(R.id.wpdevice_listitem_logo);
            viewHolder.dragHandleView = (ImageView) view.findViewById(R.id.drag_handle);
            viewHolder.alarmView = (ImageView) view.findViewById(R.id.wpdevice_localAlarm);
            viewHolder.lostView  = (ImageView) view.findViewById(R.id.wpdevice_listitem_lost);
            viewHolder.lowBatteryView  = (ImageView) view.findViewById(R.id.wpdevice_listitem_lowbattery);
            viewHolder.buttonLayout = (RelativeLayout) view.findViewById(R.id.wp_device_listitem_button_relativeLayout);
            viewHolder.titleView = (TextView) view.findViewById(R.id.wpdevice_listitem_device_title);
            viewHolder.checkBox = (AppCompatRadioButton) view.findViewById(R.id.wpdevice_list_item_radioBtn);
            viewHolder.logoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (Integer)view.getTag();
                    Device d = getItem(index);
                    // When both modes are on, the two toggles cancel out and the selection stays
                    // as it was.
                    if(sortMode){
                        d.selected = !d.selected;
                        button.setChecked(d.selected);
                    }
                    if(checkMode){
                        d.selected = !d.selected;
                        button.setChecked(d.selected);
                    }
                    if(!checkMode && !sortMode)
                    {
                        Intent intent = new Intent(getContext(),DeviceDetailActivity.class);
                        intent.putExtra("DEVICEID", d.id);
                        getContext().startActivity(intent);
                    }
                }
            });

            viewHolder.alarmView.setTag(position);

            viewHolder.alarmView.setOnClickListener(powerClickListener);
            // A lost device gets a greyed, faded power icon that cannot be clicked.
            if (currentItem.lost)
            {
                viewHolder.alarmView.setEnabled(false);
                viewHolder.alarmView.setClickable(false);
                viewHolder.alarmView.setColorFilter(ContextCompat.getColor(getContext(), R.color.lightGrey));
                viewHolder.alarmView.setAlpha(.2f);
            } else {
                viewHolder.alarmView.setEnabled(true);
                viewHolder.alarmView.setClickable(true);
                viewHolder.alarmView.setColorFilter(null);
                viewHolder.alarmView.setAlpha(1.f);
            }

            // Storing the holder lets the binding step below read it back from the view.
            view.setTag(viewHolder);
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.dragHandleView.setVisibility(View.GONE);
            // These position tags are how the shared listeners find their device.
            viewHolder.checkBox.setTag(position);
            viewHolder.titleView.setTag(position);
            viewHolder.logoView.setTag(position);
            viewHolder.titleView.setOnClickListener(itemClickListener);
            viewHolder.checkBox.setOnClickListener(itemClickListener);
            // Check mode shows the radio button and drag handle and hides the power icon; sort
            // mode shows the radio button and keeps the power icon visible but not clickable;
            // normal mode hides the selection controls and the button layout.
            if(checkMode){
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.dragHandleView.setVisibility(View.VISIBLE);
                viewHolder.alarmView.setVisibility(View.GONE);
                viewHolder.alarmView.setClickable(false);
                viewHolder.buttonLayout.setVisibility(View.VISIBLE);
            }
            if(sortMode){
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.dragHandleView.setVisibility(View.GONE);
                viewHolder.alarmView.setVisibility(View.VISIBLE);
                viewHolder.alarmView.setClickable(false);
                viewHolder.buttonLayout.setVisibility(View.VISIBLE);
            }
            if(!checkMode && !sortMode){
                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.dragHandleView.setVisibility(View.GONE);
                viewHolder.alarmView.setVisibility(View.VISIBLE);
                viewHolder.buttonLayout.setVisibility(View.GONE);
                viewHolder.alarmView.setClickable(true);
            }
        }


        viewHolder = (SocketViewHolder) view.getTag();
        final SocketViewHolder holder = viewHolder;

        currentItem = devices.get(position);

        // The first sub-device's config picks the on/off power icon below; with none it shows off.
        Schedule sd = null;

        if(currentItem.subDevices!=null && !currentItem.subDevices.isEmpty())
            sd = currentItem.subDevices.get(0);

      // Both the device picture and the fallback grid drawable are scaled through
      // ImageUtil.scaleBitmap at 250, and the fallback is decoded from resources on every bind.
      if (currentItem.picture != null) {
          holder.logoView.setImageBitmap(ImageUtil.scaleBitmap(currentItem.picture, 250));
      } else {
          Bitmap bmp = BitmapFactory.decodeResource(this.getContext().getResources(),
                  R.drawable.wp05_grid);
          holder.logoView.setImageBitmap(ImageUtil.scaleBitmap(bmp, 250));
      }
        holder.titleView.setText(currentItem.title);
        if(sd != null && sd.status == OnOffStatus.DEVICE_STATUS_ON)
            holder.alarmView.setImageResource(R.drawable.power_on);
        else
            holder.alarmView.setImageResource(R.drawable.power_off);

        // A lost device shows the lost tag and a grey multiply filter on its logo; otherwise the
        // tag is hidden and the filter cleared.
        if(currentItem.lost){
            holder.lostView.setVisibility(View.VISIBLE);
            holder.lostView.setImageResource(R.drawable.lost_tag);
            holder.logoView.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        } else {
            holder.lostView.setVisibility(View.GONE);
            holder.logoView.setColorFilter(null);
        }

        if(currentItem.batteryLow){
            holder.lowBatteryView.setImageResource(R.drawable.lowbattery);
            holder.lowBatteryView.setVisibility(View.VISIBLE);
        }else{
            holder.lowBatteryView.setVisibility(View.GONE);
        }

        // mirror the selection state
        holder.checkBox.setChecked(currentItem.selected);

        // Reset for the next call, though getView sets it true again on entry.
        dirty = false;

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Marks rows for rebuilding and requests a garbage collection after each data change.
        dirty = true;
        System.gc();
    }

    @Override
    public void notifyDataSetInvalidated(){
        super.notifyDataSetInvalidated();
        dirty = true;
    }

}
