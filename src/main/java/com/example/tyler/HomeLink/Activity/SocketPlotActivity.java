/*
 * Fetches readings for one device and sub id, turns the hex strings in the reply into an hourly
 * line chart of scaled values, and fills time gaps with zero points. onCreate reads the DEVICEID
 * and SubID extras, wires the back button and starts ApiClient.getCurrentReadings with
 * dataCallback. The callback makes two passes over the same record array. The first pass reads
 * 12-character records that begin with "FF" and carry a hex epoch second. The second reads
 * 8-character records whose bytes are named weekDay, month, hourOfDay and value. Each pass appends
 * one label with every entry, so label i always belongs to the entry at x index i. The chart is
 * then configured from whatever entries exist.
 */
package com.example.tyler.HomeLink.Activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import com.example.tyler.HomeLink.common.ApiClient;
import com.example.tyler.HomeLink.device2.LocaleManager;

import hk.com.hundredpercent.HomeLink.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketPlotActivity extends Activity{

    LineChart chart;
    ArrayList<Entry> entries = new ArrayList<>();
    ArrayList<String> labels = new ArrayList<>();
    JSONArray records;
    String deviceId;
    String subId;
    /**
     * Each raw value byte is scaled by /10 and then by valueScale/1000. For example, a byte of C8
     * (200) gives 200/10 × 110/1000 = 2.2.
     */
    int valueScale = 110;
    /**
     * Stops the second pass, including its gap filling, once entries.size() passes this value.
     */
    int maxEntries = 1439;


    /**
     * Kept as a field and passed to getCurrentReadings in onCreate. After parsing, it always
     * rebuilds the chart, even when checkResponse rejects the reply or parsing stops early.
     */
    private AjaxCallback dataCallback = new AjaxCallback<JSONObject>(){

        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {

            try {

                if (ApiClient.checkResponse(json)) {

                    records = json.getJSONArray("resData");

                    // Fresh lists for each accepted response, so a repeated callback doesn't
                    // append to the previous plot.
                    entries = new ArrayList<>();
                    labels = new ArrayList<>();

                    // Used only when backward stepping in the second pass reaches a week number
                    // above the first record's, which moves the calendar to the previous year.
                    int year = Calendar.getInstance().get(Calendar.YEAR);
                    long prevEpochSecond = -1;
                    // Midnight labels use the "yy/MM/dd" pattern in the locale returned by
                    // LocaleManager.applyLocale.
                    SimpleDateFormat plotTimeStampFormat = new SimpleDateFormat("yy/MM/dd", LocaleManager.applyLocale(getApplicationContext()));

                    try {

                        Calendar cal = Calendar.getInstance();

                        // This pass keeps only 12-character records that start with FF; the second
                        // pass takes only 8-character ones, so each record feeds at most one pass.
                        for (int i = 0; i < records.length(); i++) {

                            String hex = records.getString(i);
                            if(hex.length() != 12)
                                continue;

                            String labelId = hex.substring(0, 2);
                            if(labelId.equalsIgnoreCase("FF")){

                                String timeHex = hex.substring(2, 10);
                                // The timestamp has 8 hex digits. Values of 80000000 and above
                                // don't fit in an int, so parseInt throws NumberFormatException.
                                // The catch around both passes absorbs it, keeping only the
                                // entries built so far.
                                int timeStampInt = Integer.parseInt(timeHex, 16);
                                long epochSecond = timeStampInt;
                                // The first "FF" record seeds prevEpochSecond and gets its entry.
                                // A later record whose time equals the previous one is dropped.
                                if(prevEpochSecond== -1)
                                    prevEpochSecond = epochSecond;

                                int value = Integer.parseInt(hex.substring(10, 12), 16);

                                if(prevEpochSecond != epochSecond || entries.isEmpty()) {
                                    // fill hourly gaps with zero entries
                                    while((prevEpochSecond - epochSecond) / 60 / 60 > 1){
                                        // Gaps are filled only when the previous time is later,
                                        // that is, for newest-first records. Example: previous
                                        // 10800, current 0. The gap is 3 hours, so a zero point is
                                        // added and previous drops to 7200. The gap is then 2, so
                                        // another is added and previous drops to 3600. At a gap of
                                        // 1 the loop stops.
                                        entries.add(new Entry(0,entries.size()));
                                        prevEpochSecond = prevEpochSecond - 60*60;
                                        cal.setTime(new Date(prevEpochSecond*1000));
                                        // The date label appears only for the midnight hour in the
                                        // Calendar's default time zone; other hours get "", which
                                        // keeps labels.size() equal to entries.size().
                                        if(cal.get(Calendar.HOUR_OF_DAY) == 0){
                                            labels.add(plotTimeStampFormat.format(cal.getTime()));
                                        }
                                        else{
                                            labels.add("");
                                        }
                                        new StringBuilder("time : dummy=").append(cal.getTime());
                                    }

                                    // Using entries.size() as the x index keeps positions
                                    // consecutive across real and zero points.
                                    entries.add(new Entry(value/10f * (valueScale / 1000f) ,entries.size()));


                                    cal.setTime(new Date(epochSecond*1000));
                                    if(cal.get(Calendar.HOUR_OF_DAY) == 0){
                                        labels.add(plotTimeStampFormat.format(cal.getTime()));
                                    }
                                    else{
                                        labels.add("");
                                    }
                                    new StringBuilder("time=").append(cal.getTime());
                                    prevEpochSecond = epochSecond;
                                }


                            }
                        }

                        String prevValue = null;
                        // Goes over the same array again for 8-character records. The size check
                        // makes this pass take no records at all if the first pass already
                        // produced more than maxEntries points.
                        for (int i = 0; i < records.length() && entries.size() <= maxEntries; i++) {

                            String hex = records.getString(i);
                            if(hex.length() != 8)
                                continue;

                            int weekDay = Integer.parseInt(hex.substring(0,2), 16);
                            int month = Integer.parseInt(hex.substring(2,4), 16);
                            int hourOfDay = Integer.parseInt(hex.substring(4,6), 16);
                            int value = Integer.parseInt(hex.substring(6,8), 16);


                            // The stepping below never leaves month at 0 when it compares, so a
                            // zero month could only end gap filling at the entry cap; such records
                            // are skipped.
                            if(month == 0)
                                continue;

                            // Gap filling skips the first record that produces an entry and the
                            // last record. prevValue is the last record that produced an entry.
                            if(prevValue != null && i < records.length()-1){
                                int prevValueWeekDay = Integer.parseInt(prevValue.substring(0,2), 16);
                                int prevValueMonth = Integer.parseInt(prevValue.substring(2,4), 16);
                                int prevValueHour = Integer.parseInt(prevValue.substring(4,6), 16);

                                // step back hour by hour from the previous record, adding zero entries
                                while(!(weekDay==prevValueWeekDay && month==prevValueMonth && hourOfDay == prevValueHour)
                                        && entries.size() <= maxEntries) {

                                    // Steps back one hour. Below 0, the hour wraps to 23 and the
                                    // month bit shifts right. When the bit falls off (01 >> 1 =
                                    // 0), month restarts at 40 and weekDay drops by one, wrapping
                                    // from 1 to 53. Example: weekDay 5, month 01, hour 0 steps to
                                    // weekDay 4, month 40, hour 23.
                                    prevValueHour--;
                                    if (prevValueHour < 0) {


                                        prevValueHour = 23;
                                        prevValueMonth = prevValueMonth >> 1;
                                        if (prevValueMonth <= 0) {

                                            prevValueMonth = Integer.parseInt("40", 16);
                                            prevValueWeekDay--;
                                            if (prevValueWeekDay <= 0) {
                                                prevValueWeekDay = 53;
                                                prevValueHour = 23;
                                            }
                                        }
                                    }

                                    // The stepped week is compared with the first record's
                                    // weekDay; a larger value means stepping passed week 1, so the
                                    // calendar moves to the previous year.
                                    int currentWeekDay = Integer.parseInt(records.getString(0).substring(0, 2), 16);
                                    if (prevValueWeekDay > currentWeekDay) {
                                        cal.set(Calendar.YEAR, year - 1);
                                        cal.set(Calendar.YEAR, year - 1);
                                    }

                                    (Integer.parseInt(records.getString(0).substring(0, 2), 16) + "").concat(prevValueWeekDay + "");
                                    cal.set(Calendar.MINUTE, 0);
                                    cal.set(Calendar.SECOND, 0);
                                    cal.set(Calendar.HOUR, prevValueHour);
                                    cal.set(Calendar.WEEK_OF_YEAR, prevValueWeekDay);

                                    // weekCount is the 1-based position of the highest set bit, so
                                    // 01→1, 04→3 and 40→7. It is applied as Calendar.DAY_OF_WEEK,
                                    // where 1 is SUNDAY and 7 is SATURDAY.
                                    int weekCount = 1;
                                    int monthBits = prevValueMonth;
                                    while (monthBits > 1) {
                                        ++weekCount;
                                        monthBits = monthBits >> 1;
                                    }

                                    int currentDay = cal.get(Calendar.DAY_OF_WEEK);
                                    cal.set(Calendar.DAY_OF_WEEK, weekCount);


                                    // Example with the same week and bit: previous hour 5, current
                                    // hour 2. Steps to 4 and 3 each add a zero point. The step to
                                    // 2 matches and adds nothing, because the record's own point
                                    // is added after this loop.
                                    if (!(weekDay == prevValueWeekDay && month == prevValueMonth && hourOfDay == prevValueHour)) {
                                        if (prevValueHour == 0) {
                                            labels.add(plotTimeStampFormat.format(cal.getTime()));

                                        } else {
                                            labels.add("");
                                        }

                                        entries.add(new Entry(0, entries.size()));

                                    }
                                }

                            }


                                cal.get(Calendar.MINUTE);
                                cal.get(Calendar.SECOND);
                                cal.get(Calendar.WEEK_OF_YEAR);
                                cal.set(Calendar.MINUTE, 0);
                                cal.set(Calendar.SECOND, 0);
                                cal.set(Calendar.HOUR, hourOfDay );
                                // The record's own fields are put into the calendar the same way
                                // as the gap steps, only to build its midnight label.
                                cal.set(Calendar.WEEK_OF_YEAR, weekDay);

                                int weekCount = 1;
                                // This loop consumes month, which isn't read again for this
                                // record.
                                while (month > 1) {
                                    ++weekCount;
                                    month = month >> 1;
                                }

                                int currentDay = cal.get(Calendar.DAY_OF_WEEK);
                                cal.set(Calendar.DAY_OF_WEEK, weekCount);


                                if(hourOfDay == 0){
                                    labels.add(plotTimeStampFormat.format(cal.getTime()));

                                }else {
                                    labels.add("");
                                }

                                String.format("%s  %d",cal.getTime().toString(), value);

                            // The record's own scaled point, paired with the label added just
                            // above.
                            entries.add(new Entry( (value/10f) * (valueScale / 1000f),entries.size()));

                            // Only records that reach this line become prevValue, so skipped
                            // records are never a gap-filling anchor.
                            prevValue = hex;
                        }
                    }catch (Exception ex){

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Built even when parsing failed, so an empty or partial plot appears instead of an
            // error.
            chart = (LineChart)findViewById(R.id.plotArea);
            LineDataSet dataSet = new LineDataSet(entries,"");
            dataSet.setFillColor(getResources().getColor(R.color.accent));
            dataSet.setDrawFilled(true);
            dataSet.setColor(getResources().getColor(R.color.accent));
            dataSet.setValueTextSize(10f);
            dataSet.setDrawCircles(false);
            Arrays.toString(labels.toArray());

            // This LineData constructor takes the labels as x values, pairing label i with the
            // entry whose x index is i.
            LineData lineData = new LineData(labels,dataSet);
            chart.setData(lineData);




            // Up to 1440 x positions fit in view at once, and at most 20 units on the left axis.
            chart.setVisibleXRange(0, 1440);
            chart.setVisibleYRangeMaximum(20, YAxis.AxisDependency.LEFT);

            chart.getAxisRight().setDrawLabels(false);
            // setScaleEnabled(false) turns off scaling on both axes. The next call turns X scaling
            // back on, so only horizontal zoom remains; reversing the order would leave X
            // disabled.
            chart.setScaleEnabled(false);
            chart.setScaleXEnabled(true);
            chart.setScaleYEnabled(false);

            chart.setPinchZoom(true);
            chart.setDragEnabled(true);
            chart.setExtraBottomOffset(50);
            chart.getLegend().setEnabled(false);

            chart.setScaleMinima(1f, 0.1f);
            chart.setAutoScaleMinMaxEnabled(false);

            chart.setDescription("");
            XAxis xAxis = chart.getXAxis();

            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setTextSize(15f);
            xAxis.setTextColor(Color.BLACK);
            xAxis.setDrawAxisLine(true);
            xAxis.setDrawGridLines(false);
            xAxis.setLabelsToSkip(0);
            xAxis.setLabelRotationAngle(-45);

            YAxis leftAxis = chart.getAxisLeft();
            // Both axes start at 0. The right axis is fixed at a maximum of 20, but its labels are
            // hidden.
            leftAxis.setAxisMinValue(0);
            leftAxis.setShowOnlyMinMax(true);
            leftAxis.setDrawTopYLabelEntry(true);
            leftAxis.setGranularityEnabled(true);
            leftAxis.setGranularity(0.1f);

            YAxis rightAxis = chart.getAxisRight();
            rightAxis.setAxisMinValue(0);
            rightAxis.setAxisMaxValue(20f);
            rightAxis.setShowOnlyMinMax(true);
            rightAxis.setDrawTopYLabelEntry(true);
            rightAxis.setGranularityEnabled(true);

            // Forces a redraw with the new data, since this runs after the view was first laid
            // out.
            chart.invalidate();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_socket_plot);

        // Both extras are passed unchanged to getCurrentReadings; a missing extra arrives as null.
        deviceId = getIntent().getStringExtra("DEVICEID");
        subId = getIntent().getStringExtra("SubID");

        RelativeLayout topView = (RelativeLayout)findViewById(R.id.socket_plot_topView);
        topView.setBackgroundColor(getResources().getColor(R.color.accent));
        ImageView backB = (ImageView)findViewById(R.id.socket_plot_backBtn);
        backB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // One request per onCreate. Its result is handled only by dataCallback, which also builds
        // the chart.
        ApiClient.getCurrentReadings(new AQuery(getApplicationContext()), deviceId,subId,dataCallback);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This screen uses white behind the chart, while the top bar keeps the accent color set in
        // onCreate.
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.white));
    }

}
