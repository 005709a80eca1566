/*
 * Shows the sensor devices from the shared DeviceManager list in a drag-sortable list, with
 * buttons for pairing, refresh, edit, reorder, share and delete. onCreateView inflates the layout,
 * registers a SensorListReceiver for "DeviceListUpdated" broadcasts, builds the adapter over the
 * devices list and wires each button. The receiver, exitEditMode and the view callbacks all refill
 * the adapter through reloadDevices, which keeps only entries whose type maps to "Sensor". The
 * editing flag separates browse mode from edit mode: while it is true, reloads are skipped so that
 * drag order and selections survive until the back or share button ends editing. The receiver
 * registered in onCreateView is unregistered in onDestroyView.
 */
package com.example.tyler.HomeLink.device;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.example.tyler.HomeLink.Activity.BeforePairActivity;
import com.example.tyler.HomeLink.Activity.MenuActivity;
import com.example.tyler.HomeLink.adapter.DeviceListAdapter;
import com.example.tyler.HomeLink.device2.Device;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.example.tyler.HomeLink.ajax.EmailValidator;
import com.example.tyler.HomeLink.ajax.ProgressDialogs;
import com.example.tyler.HomeLink.prefs.Prefs;
import com.mobeta.android.dslv.DragSortListView;

import hk.com.hundredpercent.HomeLink.R;

import java.util.ArrayList;
import java.util.List;

public final class SensorListFragment extends BaseDeviceListFragment
{
    final String TAG = this.getClass().getSimpleName();

    private static SensorListFragment instance = null;
    /**
     * Creates the fragment on the first call and returns that same object on every later call, so
     * fields such as editing and devices carry over between uses.
     */
    public static SensorListFragment getInstance()
    {
        if(instance == null)
            instance = new SensorListFragment();
        return instance;
    }

    private SensorListReceiver receiver;

    private boolean pendingReload = false;

    SensorListViews views;
    AQuery query;
    DeviceListAdapter adapter;

    DeviceManager deviceManager;

    /**
     * This is the list handed to the adapter; the long-click, edit and back handlers read rows
     * from it by position, while changes go through the adapter's clear, addAll, insert and remove
     * calls.
     */
    List<Device> devices = new ArrayList<>();
    String savedDevices;

    View rootView;

    /**
     * True from pressing the edit button until exitEditMode runs; while it is set, reloadDevices
     * does nothing, so broadcasts cannot overwrite the dragged order or the selection flags.
     */
    boolean editing = false;
    /**
     * Set when the delete dialog opens and cleared in the dialog's cancel listener.
     */
    boolean deleteDialogShown = false;


    /**
     * Returns to browse mode; the views null check skips everything before onCreateView has run,
     * and a non-null views also means adapter and deviceManager are set, because onCreateView
     * assigns them first.
     */
    public final void exitEditMode()
    {
        if(views != null) {
            // Cleared before reloadDevices below, which would otherwise return without reloading.
            editing = false;
            views.editButton.setVisibility(View.VISIBLE);
            views.pairingButton.setVisibility(View.VISIBLE);

            adapter.editMode = false;
            // Clears every selection flag so the next edit session starts with nothing selected
            // for sharing.
            for (Device d : adapter.devices)
                d.selected = false;

            adapter.notifyDataSetInvalidated();
            // Asks the manager to refresh its list, then rebuilds the rows from whatever
            // DeviceManager.devices holds at this moment.
            deviceManager.refreshDeviceList();
            reloadDevices();
        }
    }

    /**
     * Rebuilds the rows from the static DeviceManager.devices, keeping only devices whose type
     * code maps to "Sensor"; for example, if the manager holds three devices and one of them maps
     * to "Sensor", the list shows one row. It is a no-op while editing.
     */
    final void reloadDevices()
    {
        if(!editing) {
            adapter.clear();

            List<Device> deviceList = new ArrayList<>();
            for(Device d : DeviceManager.devices)
            {
                if(DeviceManager.getDeviceType(d.typeCode).equals("Sensor"))
                    deviceList.add(d);
            }


            // The filtered devices are added in one call after the adapter has been emptied, so
            // rows never mix old and new entries.
            adapter.addAll(deviceList);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            final Bundle savedInstanceState)
    {
        // Runs before the adapter is built, because the adapter below reads args.userId.
        loadArguments();

        rootView = inflater.inflate(R.layout.tag_fragment_device, container, false);
        query = new AQuery(rootView);

        IntentFilter filter = new IntentFilter("DeviceListUpdated");
        receiver = new SensorListReceiver(this);
        // A failed registration is only printed, so the view still builds, but then no broadcast
        // will trigger a reload.
        try {
            getActivity().registerReceiver(receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        deviceManager = DeviceManager.instance;

        ((TextView)rootView.findViewById(R.id.List_Title2)).setText("Sensor");

        deviceManager.toString();

        // The adapter is built over the devices field, so the handlers below can index into
        // devices at the same positions the list shows.
        adapter = new DeviceListAdapter(getActivity(), devices, args.userId);

        views = new SensorListViews(this);
        views.deviceList = (DragSortListView) rootView.findViewById(R.id.tag_dslv);
        views.topBar = (RelativeLayout) rootView.findViewById(R.id.tag_fragment_topview);
        views.topBar.setBackgroundColor(getResources().getColor(R.color.accent));

        views.editButton = (ImageView) rootView.findViewById(R.id.tag_fragment_editBtn);

        views.pairingButton = (ImageView) rootView.findViewById(R.id.tag_fragment_pairingBtn);
        views.pairingButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), BeforePairActivity.class);
                getActivity().startActivity(intent);
            }
        });

        views.refreshButton = (ImageView) rootView.findViewById(R.id.tag_fragment_refreshBtn);
        views.refreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog dialog = ProgressDialogs.create(getActivity());
                // The progress dialog is passed to the manager along with the refresh request.
                deviceManager.refreshDeviceListWithDialog(dialog);
            }
        });

        views.deviceList.setDropListener(new DragSortListView.DropListener()
        {
            @Override
            public void drop(int from, int to)
            {
                // Moves the dragged row: with rows [A, B, C], dropping from 0 to 2 removes A,
                // leaving [B, C], then inserts it at index 2, giving [B, C, A].
                Device item = adapter.getItem(from);
                adapter.notifyDataSetChanged();
                adapter.remove(item);
                adapter.insert(item, to);
            }
        });


        views.deviceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id)
            {
                deleteDialogShown = true;
                // The device is captured now, so the OK handler acts on the row that was pressed.
                final Device device = devices.get(position);
                new AlertDialog.Builder(getActivity())
                        .setTitle(
                                String.format(getString(R.string.deviceList_deleteDevice_title), devices.get(position).title))

                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                            }
                        })

                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                deleteDialogShown = false;
                            }
                        })

                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Removes the device pressed, by its id, even if a reload has
                                // moved it since.
                                deviceManager.removeDevice(device.id);
                            }
                        })
                        .create().show();

                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });

        views.deviceList.setAdapter(adapter);

        views.editButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no rows, only a toast is shown and edit mode is not entered.
                if(devices.size() == 0)
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(R.string.deviceList_noDevice), Toast.LENGTH_SHORT)
                        .show();
                else
                {
                    if(views != null)
                    {
                        editing = true;
                        views.editButton.setVisibility(View.GONE);
                        views.pairingButton.setVisibility(View.GONE);

                        adapter.editMode = true;
                        // Rows are reordered with the adapter's SortById comparator on entering
                        // edit mode, so dragging starts from that order.
                        adapter.sort(new DeviceListAdapter.SortById());
                        adapter.notifyDataSetInvalidated();
                    }
                }
            }
        });

        views.backButton = (ImageView) rootView.findViewById(R.id.tag_fragment_backBtn);
        views.backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Collects the ids in the order now shown, after any drags; rows [B, C, A] give
                // the array [id of B, id of C, id of A].
                String[] deviceOrder = new String[devices.size()];
                for (int i = 0; i < devices.size(); i++)
                {
                    deviceOrder[i] = devices.get(i).id;
                }

                deviceOrder.toString();

                AlertDialog dialog = ProgressDialogs.create(getActivity());
                // The order is read and sent before exitEditMode, which reloads the rows from the
                // manager and would replace the dragged order.
                deviceManager.submitDeviceOrder(deviceOrder, dialog);

                exitEditMode();
            }
        });

        views.shareButton = (ImageView) rootView.findViewById(R.id.tag_fragment_device_shareBtn);
        views.shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Gathers the rows whose selected flag is set; with none selected the handler
                // returns without opening a dialog.
                List<Device> selectedDevices = new ArrayList<>();
                for(int i = 0; i < adapter.getCount(); i++)
                    if(adapter.getItem(i).selected)
                        selectedDevices.add(adapter.getItem(i));

                if(selectedDevices.size() == 0)
                    return;

                // Comma-separated ids of the selected devices
                String ids = "";
                // Commas go between ids only, never after the last; selected ids 7 and 9 produce
                // "7,9", and a single id 7 produces "7".
                for(int i = 0; i < selectedDevices.size(); i++)
                {
                    ids += selectedDevices.get(i).id;
                    if(i < selectedDevices.size() - 1)
                        ids += ",";
                }

                // Copied into a final local so the dialog's inner listener can read it.
                final String idsFinal = ids;
                final EditText text = new EditText(getActivity());
                text.setHint("user@domain.com");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(text);

                builder.setTitle(getResources().getString(R.string.deviceList_share_title))
                        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                String s = text.getText().toString();
                                // An invalid or empty address shows a toast and returns; the
                                // dialog still closes, and edit mode stays on with the selections
                                // kept.
                                if(!EmailValidator.isValidEmail(s) || s.isEmpty()) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.login_email_error),
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                deviceManager.shareDevice(s, idsFinal,
                                        ProgressDialogs.create(getActivity()));

                                // Edit mode ends only after a valid address has been passed to
                                // shareDevice.
                                exitEditMode();
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        });

                builder.create().show();
            }
        });

         // Fills the rows before the view is returned; onViewCreated reloads again once the view
         // is attached.
         reloadDevices();
        return rootView;
    }


    @Override
    public final void onViewCreated(View rootView, Bundle savedInstanceState)
    {
        super.onViewCreated(rootView, savedInstanceState);

        reloadDevices();
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        ((MenuActivity)this.getActivity()).showToolbar();
    }

    @Override
    public final void onDestroyView()
    {
        super.onDestroyView();

        // Pairs with the registration in onCreateView, which runs again when the page comes back.
        // A failure, such as a receiver that was never registered, is only logged.
        try {
            // Runs on each view teardown, matching the registration made on each onCreateView, so
            // repeated visits do not stack receivers.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
                e.printStackTrace();
        }
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        // Writes savedDevices under the SAVED_DEVICE_LIST key each time the fragment stops.
        Prefs.putString(this.getActivity(), "SAVED_DEVICE_LIST", savedDevices);
    }

}
