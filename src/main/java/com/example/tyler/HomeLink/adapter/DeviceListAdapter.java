/*
 * Shows Device rows in a list, each with a picture, a title, a status icon and low-battery or lost
 * markers, and switches between a normal mode and an edit mode through the public editMode flag.
 * In normal mode, tapping the picture or title opens a light screen for type codes 20 to 22 and a
 * detail screen for other codes. Also in normal mode, tapping the status icon sends a status
 * request through ApiClient and, if it succeeds, asks DeviceManager.instance to refresh, while a
 * long press offers deletion. In edit mode, taps toggle each device's selected flag instead.
 * Listeners read the row's device back from the view tag, which holds the position, except on the
 * status icon, whose tag holds the device id.
 */
package com.example.tyler.HomeLink.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.tyler.HomeLink.Activity.DeviceDetailActivity;
import com.example.tyler.HomeLink.Activity.LightSeekerActivity;
import com.example.tyler.HomeLink.ajax.ProgressDialogs;
import com.example.tyler.HomeLink.common.ApiClient;
import com.example.tyler.HomeLink.device2.AppConfig;
import com.example.tyler.HomeLink.device2.Device;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.example.tyler.HomeLink.Layout_Tools.ImageUtil;

import hk.com.hundredpercent.HomeLink.R;

import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceListAdapter extends ArrayAdapter<Device> {
    final String tag = getClass().getSimpleName();
    /**
     * Holder for the row that getView is building; it is shared across calls, so it is only
     * meaningful within one getView run.
     */
    private DeviceViewHolder holder;
    /**
     * Set true on entry to getView and by both notify methods, so it is always true when getView
     * tests it, and each call inflates and wires a new row.
     */
    private boolean inBind;
    final Context context;
    public List<Device> devices;
    /**
     * Device bound by the current getView call, taken from devices by position.
     */
    Device currentDevice;
    final String homeId;

    AQuery query;
    private boolean ready;
    /**
     * Row visibility follows this flag only when getView next runs, while the click listeners read
     * it at the moment of the click.
     */
    public boolean editMode;

    /**
     * Orders devices by id, ascending.
     */
    public static final class SortById implements Comparator<Device> {
        @Override
        public int compare(Device lhs, Device rhs) {
            return lhs.id.compareTo(rhs.id);
        }
    }

    public DeviceListAdapter(Context context, List<Device> devices, String homeId) {
        // ArrayAdapter gets the same list as devices, so getItem in the listeners and devices.get
        // in getView index one list.
        super(context, R.id.tag_dslv, devices);
        inBind = false;
        editMode = false;
        this.devices = devices;
        this.context = context;
        this.homeId = homeId;
        // One AQuery bound to the context, used for every status request from toggleListener.
        query = new AQuery(this.context);
        ready = true;
    }

    /**
     * Status icon click: the view tag is the device id set in getView. The request shows a
     * progress dialog; only a response that ApiClient.checkResponse accepts triggers a refresh,
     * and an exception from the check ends the callback with no further action.
     */
    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ApiClient.setDeviceStatus(query, homeId, (String) v.getTag(), (AjaxCallback) new AjaxCallback() {
                @Override
                public void callback(String url, Object object, AjaxStatus status) {
                    JSONObject json = (JSONObject) object;
                    try {
                        if (ApiClient.checkResponse(json)) {
                            DeviceManager.instance.refreshDeviceList();
                        }
                    } catch (JSONException e) {
                    } catch (Exception e) {
                    }
                }
            }.progress(ProgressDialogs.create(context)));
        }
    };
    /**
     * Long press on the picture or title, whose tag is the row position. A confirmation dialog
     * titled with the device name lets OK remove the device by id through DeviceManager.instance,
     * while Cancel or back dismisses it with no change. Returning true consumes the press, so no
     * click follows.
     */
    private View.OnLongClickListener deleteListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The device is read once here and captured by the OK handler, so the id removed is
            // the one that was shown when the row was pressed.
            Device device = getItem((Integer) v.getTag());
            new AlertDialog.Builder(context)
                    .setTitle(String.format(context.getString(R.string.deviceList_deleteDevice_title), device.title))
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                        }
                    })
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DeviceManager.instance.removeDevice(device.id);
                        }
                    }).create().show();
            return true;
        }
    };
    /**
     * Title click: in edit mode it flips the device's selected flag and mirrors the new value on
     * the radio button found through the title's parent view; otherwise it opens a screen chosen
     * by type code.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Device device = getItem((Integer) v.getTag());
            if (editMode) {
                device.selected = !device.selected;
                ((AppCompatRadioButton) ((View) v.getParent()).findViewById(R.id.device_list_item_radioBtn)).setChecked(device.selected);
            } else {
                // Type codes 20, 21 and 22 open LightSeekerActivity with the device id and SubID
                // 00; any other code opens DeviceDetailActivity with only the device id.
                switch (device.typeCode) {
                    case "20":
                    case "21":
                    case "22":
                        Intent intent = new Intent(context, LightSeekerActivity.class);
                        intent.putExtra("DEVICEID", device.id);
                        intent.putExtra("SubID", "00");
                        context.startActivity(intent);
                        break;
                    default:
                        intent = new Intent(context, DeviceDetailActivity.class);
                        intent.putExtra("DEVICEID", device.id);
                        context.startActivity(intent);
                        break;
                }
            }
        }
    };

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        // With inBind set here, the test below is true on every call, so the branch that takes a
        // holder from the view tag is not taken.
        inBind = true;
        currentDevice = devices.get(position);
        if (view == null || inBind) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.device_listitem, parent, false);
            final AppCompatRadioButton button = (AppCompatRadioButton) view.findViewById(R.id.device_list_item_radioBtn);
            holder = new DeviceViewHolder();
            holder.deviceLayout = (LinearLayout) view.findViewById(R.id.device_listitem_device_layout);
            holder.logo = (ImageView) view.findViewById(R.id.device_listitem_logo);
            holder.lowBattery = (ImageView) view.findViewById(R.id.lowbattery);
            holder.titleView = (TextView) view.findViewById(R.id.device_listitem_device_title);
            holder.alarmIcon = (ImageView) view.findViewById(R.id.localAlarm);
            holder.checkBox = (AppCompatRadioButton) view.findViewById(R.id.device_list_item_radioBtn);
            holder.dragHandle = (ImageView) view.findViewById(R.id.drag_handle);
            holder.triggerBackground = (ImageView) view.findViewById(R.id.trigger_display_background);
            // The status icon carries the device id for toggleListener; the checkbox, picture and
            // title carry the position for getItem.
            holder.alarmIcon.setTag(currentDevice.id);
            holder.alarmIcon.setOnClickListener(toggleListener);
            holder.checkBox.setChecked(currentDevice.selected);
            holder.checkBox.setTag(position);
            holder.logo.setTag(position);
            holder.titleView.setTag(position);
            holder.titleView.setOnClickListener(itemClickListener);
            // Checkbox click flips selected and shows the new value on the same button; it does
            // not check editMode, although the box is visible only in edit mode.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Device device = getItem((Integer) v.getTag());
                    device.selected = !device.selected;
                    ((AppCompatRadioButton) v).setChecked(device.selected);
                }
            });
            // Picture click does the same as itemClickListener, but updates the radio button
            // captured from this row's inflation instead of looking it up through the parent.
            holder.logo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Device device = getItem((Integer) v.getTag());
                    if (editMode) {
                        device.selected = !device.selected;
                        button.setChecked(device.selected);
                    } else {
                        switch (device.typeCode) {
                            case "20":
                            case "21":
                            case "22":
                                Intent intent = new Intent(context, LightSeekerActivity.class);
                                intent.putExtra("DEVICEID", device.id);
                                intent.putExtra("SubID", "00");
                                context.startActivity(intent);
                                break;
                            default:
                                intent = new Intent(context, DeviceDetailActivity.class);
                                intent.putExtra("DEVICEID", device.id);
                                context.startActivity(intent);
                                break;
                        }
                    }
                }
            });
            // Picture and title share deleteListener, which relies on the position tags set above.
            holder.logo.setOnLongClickListener(deleteListener);
            holder.titleView.setOnLongClickListener(deleteListener);
            view.setTag(holder);
            inBind = false;
        } else {
            holder = (DeviceViewHolder) view.getTag();
        }
        // A user name equal to OFF in any letter case hides both the battery marker and the lost
        // marker below; AppConfig.userName must be non-null here.
        boolean userIsOff = AppConfig.userName.equalsIgnoreCase("OFF");
        Device device = this.currentDevice;
        // Edit mode hides the status, battery and trigger visuals and shows the drag handle and
        // checkbox; normal mode reverses this and redraws the status icon and trigger background.
        if (this.editMode) {
            this.holder.lowBattery.setVisibility(View.GONE);
            this.holder.dragHandle.setVisibility(View.VISIBLE);
            this.holder.alarmIcon.setVisibility(View.GONE);
            this.holder.checkBox.setVisibility(View.VISIBLE);
            this.holder.triggerBackground.setVisibility(View.GONE);
        } else {
            this.holder.lowBattery.setVisibility(View.VISIBLE);
            this.holder.dragHandle.setVisibility(View.GONE);
            this.holder.alarmIcon.setVisibility(View.VISIBLE);
            this.holder.checkBox.setVisibility(View.GONE);
            // icon set depends on the device type code, indexed by the status ordinal
            int[] icons;
            switch (device.typeCode) {
                case "06":
                    icons = Device.ICONS_06;
                    break;
                case "07":
                    icons = Device.ICONS_07;
                    break;
                // Any type code other than 06 or 07, including an unknown one, uses ICONS_04.
                default:
                    icons = Device.ICONS_04;
                    break;
            }
            // The chosen array needs an entry for every enum ordinal of device.status; for
            // example, a status with ordinal 2 reads icons[2].
            this.holder.alarmIcon.setImageResource(icons[device.status.ordinal()]);
            // A changed device pulses from 20% to full opacity over one second, reversing each
            // cycle and repeating forever.
            if (device.change) {
                this.holder.triggerBackground.setBackgroundResource(R.drawable.bubble_alert_on);
                AlphaAnimation animation = new AlphaAnimation(0.2f, 1.0f);
                animation.setDuration(1000);
                animation.setRepeatMode(Animation.REVERSE);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setFillAfter(true);
                this.holder.triggerBackground.startAnimation(animation);
            } else {
                // Stops any pulse still running on this view before the off background is set.
                this.holder.triggerBackground.clearAnimation();
                this.holder.triggerBackground.setBackgroundResource(R.drawable.bubble_share_off);
            }
        }
        // Runs after the mode branch and overrides its visibility, so a low battery shows the icon
        // in edit mode too, unless the lost check below hides it.
        if (!device.batteryLow || userIsOff) {
            this.holder.lowBattery.setVisibility(View.GONE);
        } else {
            this.holder.lowBattery.setImageResource(R.drawable.lowbattery);
            this.holder.lowBattery.setVisibility(View.VISIBLE);
        }
        // The lost check comes last and reuses the lowBattery view, so a lost device shows the
        // lost tag in place of the battery icon; when the device is not lost, the battery result
        // stays as set.
        if (!device.lost || userIsOff) {

        } else {
            this.holder.lowBattery.setImageResource(R.drawable.lost_tag);
            if (this.editMode) {
                this.holder.lowBattery.setVisibility(View.GONE);
            } else {
                this.holder.lowBattery.setVisibility(View.VISIBLE);
            }
        }
        this.holder.titleView.setText(device.title);
        // Long titles are cut in the middle, so the start and the end stay visible.
        this.holder.titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // A device without a picture gets the default photo, decoded from resources on each bind;
        // either image goes through ImageUtil.resizeBitmap with 250.
        if (device.picture != null) {
            this.holder.logo.setImageBitmap(ImageUtil.resizeBitmap(device.picture, 250));
        } else {
            this.holder.logo.setImageBitmap(ImageUtil.resizeBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.photo_default), 250));
        }
        return view;
    }

    /**
     * Besides the normal refresh, sets inBind and requests a garbage collection with System.gc,
     * which the runtime may ignore.
     */
    @Override
    public final void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        inBind = true;
        System.gc();
    }

    /**
     * Sets inBind, as notifyDataSetChanged does.
     */
    @Override
    public final void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        inBind = true;
    }
}
