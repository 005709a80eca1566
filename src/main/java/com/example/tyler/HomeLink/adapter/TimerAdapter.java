/*
 * Binds a list of `TimerEntry` objects to `timer_cell` rows. Each row shows a one-based number,
 * the on–off time range, a weekday strip with each set day coloured, and an on/off icon. Tapping
 * the time range layers a `TimerFragment` for that timer over the device detail view. Tapping the
 * icon flips the entry's top flag bit, saves the timers through `LightDevice.saveSubDeviceTimers`
 * for light devices, and redraws. Callers must set `device`, and for lights `level`, before the
 * list is drawn, because inflation and both click handlers read them.
 */
package com.example.tyler.HomeLink.adapter;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import com.example.tyler.HomeLink.device.TimerFragment;
import com.example.tyler.HomeLink.device2.Device;
import com.example.tyler.HomeLink.device2.LightDevice;
import com.example.tyler.HomeLink.device2.TimerEntry;

import hk.com.hundredpercent.HomeLink.R;

import java.util.ArrayList;

public final class TimerAdapter extends ArrayAdapter<TimerEntry> {

  /**
   * The list that rows are indexed into by position, both when binding and in the detail click
   * handler.
   */
  ArrayList<TimerEntry> timers;

  public Device device;
  public int level;
  private int onIconRes;

  public TimerAdapter(Context context, ArrayList<TimerEntry> objects) {
    super(context, R.id.timer_listView, objects);
    timers = objects;
  }

  @Override
  public final View getView(final int position, View result, ViewGroup parent) {
    TimerEntryViewHolder viewCache;

    // A new row is inflated only when there is no recycled view; its view lookups and listeners
    // are cached in a holder stored as the row's tag.
    if (result == null) {
      LayoutInflater inflater = LayoutInflater.from(getContext());
      result = inflater.inflate(R.layout.timer_cell, parent, false);
      viewCache = new TimerEntryViewHolder();

      viewCache.timerIdLabel = (TextView) result.findViewById(R.id.lblTimerID);
      viewCache.detailLabel = (TextView) result.findViewById(R.id.lblDetail);
      viewCache.descriptionLabel = (TextView) result.findViewById(R.id.lblDesctiption);
      viewCache.switchIcon = (ImageView) result.findViewById(R.id.btnSwitch);
      viewCache.switchIcon.setOnClickListener(switchClickListener);

      viewCache.detailLabel.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // The row's position at its latest bind, since a recycled row shows another timer.
          int position = (Integer) v.getTag();
          FragmentManager fragmentManager = ((Activity) getContext()).getFragmentManager();
          TimerFragment fragment = new TimerFragment();
          Bundle bundle = new Bundle();
          bundle.putString("DEVICEID", device.id);
          bundle.putString("SubID", Integer.toString(position));
          // `SubID` is the zero-based position as text, while the visible label is one-based.
          bundle.putString("start_time", timers.get(position).onTime.toTimeString());
          bundle.putString("end_time", timers.get(position).offTime.toTimeString());
          bundle.putString("activity", "light");

          fragment.setArguments(bundle);
          // `add` rather than `replace` stacks the fragment over `device_detail_background`, and
          // the back stack entry lets Back remove it.
          fragmentManager.beginTransaction()
                  .add(R.id.device_detail_background, fragment)
                  .addToBackStack(null).commit();
        }
      });

      result.setTag(viewCache);

      // The on icon is chosen once, when a cell is first inflated, and every row shares it. Every
      // type gets the timer icon.
      switch (device.deviceType) {

        default:
        case DeviceLight: {
          onIconRes = R.drawable.timer_on;
        }
        break;
      }
    } else {
      viewCache = (TimerEntryViewHolder) result.getTag();
    }

    TimerEntry entry = timers.get(position);

    // Only the low seven bits are the weekday mask, because the switch handler keeps the active
    // state in bit `0x80`. Bit i maps to `weekdayString[i]`, starting with Sunday at bit 0.
    byte bitmap = (byte) (entry.flags & 0x7F);

    String weekdayDescription = "";
    String[] weekdayString = {"S", "M", "T", "W", "T", "F", "S"};
    // Worked example: flags `0x83` gives mask `0x03`, so "S" and "M" are drawn in `#45bcbf` and
    // the other five days in grey.
    for (int i = 0; i < 7; i++) {
      if (((bitmap >> i) & 1) == 1) {
        weekdayDescription += "<font color=#45bcbf>" + weekdayString[i] + "</font> ";
      } else {
        weekdayDescription += "<font color=#CCCCCC>" + weekdayString[i] + "</font> ";
      }
    }

    // Position 0 is shown as "1.".
    viewCache.timerIdLabel.setText(String.format("%d.", position + 1));
    viewCache.detailLabel.setText(String.format("%s - %s", entry.onTime.toTimeString(), entry.offTime.toTimeString()));
    // The detail click handler reads this tag, so it always opens the timer the row shows now.
    viewCache.detailLabel.setTag(position);
    viewCache.descriptionLabel.setText(Html.fromHtml(weekdayDescription));
    viewCache.switchIcon.setImageResource(entry.isActive() ? onIconRes : R.drawable.timer_off);

    // The switch handler changes this same entry object, so the change is seen by the list the
    // adapter draws from.
    viewCache.switchIcon.setTag(entry);

    return result;
  }

  // Time switch on/off click event handler
  private View.OnClickListener switchClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      TimerEntry entry = (TimerEntry) v.getTag();
      boolean active = !entry.isActive();
      // Only the top bit changes and the weekday bits are kept. For example, inactive `0x05`
      // becomes `0x85`, and active `0x85` becomes `0x05`.
      entry.flags = (byte) ((active ? 0x80 : 0) | (entry.flags & 0x7F));

      // light
      switch (device.deviceType) {
        case DeviceLight: {
          LightDevice ld = (LightDevice) device;
          AQuery aq = new AQuery(getContext());
          // Sends the whole timer set for this sub-device, using the adapter's `level` field.
          ld.saveSubDeviceTimers(aq, level);
        }
        break;
        default: {

        }
      }


      // Redraws so the icon matches the new state; devices that are not lights are only redrawn,
      // not saved.
      notifyDataSetChanged();
    }
  };
}
