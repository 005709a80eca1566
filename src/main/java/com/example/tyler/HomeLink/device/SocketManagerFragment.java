/*
 * Fragment that lists socket devices in a drag-sort list and drives pairing, editing, sharing and
 * batch removal from buttons in a top bar. onCreateView reads the arguments, registers a receiver
 * for "DeviceListUpdated", builds the adapter over the devices list and wires each button.
 * reloadDevices refills the adapter from DeviceManager whenever the fragment is not editing. The
 * editing and selecting flags decide which buttons show and what back and share do, and
 * exitSelectionMode is what back, share and the delete chain call to return to the normal state.
 * Batch deletion copies the ticked items into selectedDevices, then deleteNextDevice unbinds them
 * one request at a time behind a progress dialog.
 */
package com.example.tyler.HomeLink.device;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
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
import com.androidquery.callback.AjaxStatus;
import com.example.tyler.HomeLink.Activity.BeforePairActivity;
import com.example.tyler.HomeLink.Activity.MenuActivity;
import com.example.tyler.HomeLink.adapter.SocketListAdapter;
import com.example.tyler.HomeLink.ajax.EmailValidator;
import com.example.tyler.HomeLink.ajax.JsonCallback;
import com.example.tyler.HomeLink.ajax.ProgressDialogs;
import com.example.tyler.HomeLink.common.ApiClient;
import com.example.tyler.HomeLink.device2.AppConfig;
import com.example.tyler.HomeLink.device2.Device;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.example.tyler.HomeLink.device2.SocketDevice;
import com.example.tyler.HomeLink.prefs.Prefs;
import com.mobeta.android.dslv.DragSortListView;

import hk.com.hundredpercent.HomeLink.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the socket devices with three states: normal, editing (check mode with the delete button)
 * and selecting (sort mode, where share confirms). A "DeviceListUpdated" broadcast reloads the
 * list through SocketManagerReceiver.
 */
public final class SocketManagerFragment extends BaseDeviceListFragment {
    /**
     * Query helper bound to rootView. deleteNextDevice passes it to ApiClient.unbindDevice for
     * each request.
     */
    AQuery aQuery;
    SocketManagerViews views;
    View rootView;
    SocketListAdapter adapter;
    DeviceManager deviceService;
    /**
     * Backing list handed to the adapter at construction. The emptiness checks, the long-press
     * lookup and the order sent on back read this list directly.
     */
    List<SocketDevice> devices = new ArrayList<SocketDevice>();
    /**
     * True in check mode, entered with the edit button. While it is true, reloadDevices does
     * nothing and back submits the device order.
     */
    boolean editing = false;
    /**
     * True in sort mode, entered from the share button. While it is true, share sends the ticked
     * devices instead of entering the mode.
     */
    boolean selecting = false;
    /**
     * Set when a long-press dialog opens and cleared when that dialog is cancelled.
     */
    boolean dialogShowing = false;
    private boolean ready = false;
    String savedDevices;
    /**
     * Non-cancelable spinner opened when a batch delete is confirmed. deleteNextDevice closes it
     * when the queue ends or a request fails.
     */
    ProgressDialog progressDialog;
    private SocketManagerReceiver receiver;
    final String tag = this.getClass().getSimpleName();
    /**
     * Queue of ticked devices for a batch delete. It is rebuilt on each delete press and consumed
     * from index 0 as each unbind succeeds.
     */
    List<Device> selectedDevices = new ArrayList<Device>();

    /**
     * Replaces the adapter contents with DeviceManager's current socket devices. It is skipped
     * while editing, so a broadcast or refresh does not swap the list under the check boxes the
     * user is ticking.
     */
    final void reloadDevices() {
        if (editing) {
            return;
        }
        this.adapter.clear();
        this.adapter.addAll(DeviceManager.getSocketDevices());
    }


    final void enterSelectionMode() {
        // With no devices there is nothing to select, so only a toast is shown and the state stays
        // unchanged.
        if (devices.size() == 0) {
            Toast.makeText(getActivity(), getResources().getString(R.string.deviceList_noDevice),
                    Toast.LENGTH_SHORT).show();
        } else {
            // views is built in onCreateView; before that there are no buttons to toggle.
            if (views == null) {
                return;
            }
            selecting = true;
            adapter.setSortMode(true);
            // Share stays visible because in sort mode it becomes the confirm button.
            views.pairingButton.setVisibility(View.GONE);
            views.editButton.setVisibility(View.GONE);
            views.deleteButton.setVisibility(View.GONE);
        }
    }

    public final void exitSelectionMode() {
        if (views == null) {
            return;
        }
        // Both flags are cleared before reloadDevices, which would otherwise return early while
        // editing was still true.
        editing = false;
        selecting = false;
        adapter.setCheckMode(false);
        adapter.setSortMode(false);
        deviceService.refreshDeviceList();
        reloadDevices();
        String ids[] = new String[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            ids[i] = (devices.get(i).sequence + devices.get(i).title);
        }

        // Restores the normal bar: pairing, edit and share are visible, and delete stays hidden
        // until edit mode is entered again.
        views.pairingButton.setVisibility(View.VISIBLE);
        views.editButton.setVisibility(View.VISIBLE);
        views.shareButton.setVisibility(View.VISIBLE);
        views.deleteButton.setVisibility(View.GONE);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // Must run before any field of args is read. It throws if the fragment was created without
        // an arguments bundle, since getArguments() then returns null.
        loadArguments();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.tag_fragment_device, container, false);
        aQuery = new AQuery(rootView);

        // The receiver calls back into this fragment to reload when the device list changes. A
        // registration error is only logged, and the screen still builds without live updates.
        IntentFilter intentFilter = new IntentFilter("DeviceListUpdated");
        receiver = new SocketManagerReceiver(this);
        try {
            getActivity().registerReceiver(receiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }


        ((TextView) rootView.findViewById(R.id.List_Title2)).setText(R.string.Socket);
        deviceService = DeviceManager.instance;
        deviceService.toString();
        // Adapter over the devices list. Its check mode and sort mode are toggled by the buttons
        // below.
        adapter = new SocketListAdapter(getActivity(), devices);

        views = new SocketManagerViews(this);
        views.listView = (DragSortListView) rootView
                .findViewById(R.id.tag_dslv);
        views.topView = (RelativeLayout) rootView
                .findViewById(R.id.tag_fragment_topview);
        views.topView.setBackgroundColor(getResources()
                .getColor(R.color.accent));

        views.pairingButton = (ImageView) rootView
                .findViewById(R.id.tag_fragment_pairingBtn);
        views.pairingButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                Intent newIntent = new Intent(getActivity(), BeforePairActivity.class);
                getActivity().startActivity(newIntent);
            }
        });
        views.refreshButton = (ImageView) rootView
                .findViewById(R.id.tag_fragment_refreshBtn);
        // Hidden, though its listener is still attached and refreshes with a progress dialog if
        // the button is shown.
        views.refreshButton.setVisibility(View.GONE);
        views.refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {


                deviceService
                        .refreshDeviceListWithDialog(ProgressDialogs.create(getActivity()));
            }
        });
        views.editButton = (ImageView) rootView
                .findViewById(R.id.tag_fragment_editBtn);
        views.editButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // A second press while already editing does nothing; leaving edit mode goes
                // through the back button.
                if (editing) {

                } else {
                    if (devices.size() == 0) {
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.deviceList_noDevice),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (views == null) {
                            return;
                        }
                        // Enters check mode: delete replaces edit, share and pairing, so the user
                        // can tick devices and then delete or go back.
                        editing = true;
                        adapter.setCheckMode(true);
                        views.editButton.setVisibility(View.GONE);
                        views.shareButton.setVisibility(View.GONE);
                        views.pairingButton.setVisibility(View.GONE);
                        views.deleteButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        views.deleteButton = (ImageView) rootView
                .findViewById(R.id.tag_fragment_DeletBtn);
        views.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // count ends equal to selectedDevices.size(). With 3 ticked items, the title
                // argument becomes "3 " followed by the delete_devices string.
                int count = 0;
                // Cleared first so that pressing delete again does not queue devices twice.
                selectedDevices.clear();
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getItem(i).selected == true) {
                        selectedDevices.add(adapter.getItem(i));

                        count++;
                    }


                }

                // With nothing ticked, the press does nothing.
                if (selectedDevices.size() != 0) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
                    builder.setTitle(String.format(getResources().getString(R.string.deviceList_deleteDevice_title), Integer.toString(count) + " " + getResources().getString(R.string.delete_devices)))
                            .setPositiveButton(R.string.YES,
                                    new DialogInterface.OnClickListener() {


                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {

                                            // The spinner blocks input until deleteNextDevice
                                            // cancels it at the end of the queue or on failure.
                                            progressDialog = ProgressDialog.show(getActivity(), null, null, true);
                                            progressDialog.setCancelable(false);
                                            progressDialog.setMessage(null);
                                            progressDialog.getWindow().setBackgroundDrawable(
                                                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                            progressDialog.setContentView(R.layout.progressdialog_trans);

                                            deleteNextDevice(SocketManagerFragment.this);
                                        }
                                    }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                }

            }
        });
        // Moves the dragged item. For [A, B, C], a drop from 0 to 2 removes A, giving [B, C], then
        // inserts it at index 2, giving [B, C, A].
        views.listView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                SocketDevice item = adapter.getItem(from);
                adapter.notifyDataSetChanged();
                adapter.remove(item);
                adapter.insert(item, to);
            }
        });

        views.listView
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view, final int position, long id) {
                        // Set before the dialog opens; only the cancel listener below clears it
                        // again.
                        dialogShowing = true;
                        final SocketDevice device = devices.get(position);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(
                                        String.format(getString(R.string.deviceList_deleteDevice_title),
                                                devices.get(position).title))
                                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // cancel() is used rather than dismiss() so that the
                                        // cancel listener below runs and clears dialogShowing.
                                        dialog.cancel();
                                    }
                                })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(
                                                    DialogInterface dialog) {
                                                dialogShowing = false;
                                            }
                                        })
                                .setPositiveButton(R.string.OK,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                // The device pressed, even if a reload has moved
                                                // it since.
                                                deviceService
                                                        .removeDevice(device.id);
                                            }
                                        }).create().show();
                        // Returning true consumes the long press, so no ordinary item click
                        // follows it.
                        return true;
                    }
                });
        views.listView.setAdapter(adapter);
        views.backButton = (ImageView) rootView
                .findViewById(R.id.tag_fragment_backBtn);
        views.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Back steps out of a mode before it leaves the screen; only in the normal state
                // does it pop the fragment.
                if (editing || selecting) {
                    if (selecting) {
                        exitSelectionMode();
                    } else {
                        // Leaving edit mode sends the ids in the devices list's current order. For
                        // devices with ids x, y, z, the request carries ["x", "y", "z"].
                        String[] ids = new String[devices.size()];
                        for (int i = 0; i < devices.size(); i++) {
                            ids[i] = (devices.get(i).id);
                        }
                        deviceService.submitDeviceOrder(ids,
                                ProgressDialogs.create(getActivity()));
                        exitSelectionMode();
                    }
                } else {
                    // Pops the top back-stack entry right away instead of scheduling it.
                    getFragmentManager().popBackStackImmediate();
                }

            }
        });
        views.shareButton = (ImageView) rootView
                .findViewById(R.id.tag_fragment_device_shareBtn);
        views.shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // In sort mode, share sends the selection; otherwise it only enters sort mode.
                if (selecting) {

                    List<Device> sharelist = new ArrayList<Device>();

                    String Temp = "";
                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (adapter.getItem(i).selected == true) {
                            sharelist.add(adapter.getItem(i));
                        }
                    }


                    // Ticked ids are joined with commas and no trailing comma: ids "a", "b", "c"
                    // give "a,b,c", and a single id "a" gives "a".
                    if (sharelist.size() != 0) {
                        for (int i = 0; i < sharelist.size(); i++) {
                            Temp = Temp + sharelist.get(i).id;

                            if (i < sharelist.size() - 1) {
                                Temp = Temp + ",";
                            }
                        }
                        // Copied into a final local so that the dialog's click handler can capture
                        // it.
                        final String deviceIds = Temp;


                        final EditText text = new EditText(getActivity());
                        text.setHint("user@domain.com");
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

                        builder.setView(text)
                                .setTitle(
                                        getResources().getString(R.string.deviceList_share_title))
                                .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, final int whichButton) {
                                        final String email = text.getText().toString();
                                        // Invalid or empty input shows a toast and keeps sort
                                        // mode, so the user can press share again.
                                        if (!EmailValidator.isValidEmail(email) || email.isEmpty()) {
                                            Toast.makeText(getActivity(),
                                                    getResources().getString(R.string.login_email_error),
                                                    Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // The share request is sent before the state resets;
                                        // exitSelectionMode then refreshes the list.
                                        deviceService.shareDevice(email, deviceIds, ProgressDialogs.create(getActivity()));
                                        exitSelectionMode();
                                    }
                                })
                                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        builder.create().show();

                    }


                    // Runs as soon as the dialog is shown, not after it is answered, and also when
                    // nothing was ticked.
                    reloadDevices();
                } else {

                    enterSelectionMode();
                }

            }
        });

        // Fills the adapter before the view is returned; onViewCreated reloads once more.
        reloadDevices();

        return rootView;
    }


    @Override
    public final void onDestroy() {

        // The host activity must be a MenuActivity, because the cast below throws otherwise; it is
        // then asked to show its toolbar.
        super.onDestroy();


        ((MenuActivity) getActivity()).showToolbar();

        try {
            // The receiver is also unregistered in onDestroyView. Android throws
            // IllegalArgumentException for the second unregister, which is caught and only logged.
            getActivity().unregisterReceiver(receiver);
        } catch (RuntimeException re) {
            re.printStackTrace();
        }


    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        try {
            // If the receiver is not registered, for instance because registration failed in
            // onCreateView, the exception is logged rather than thrown.
            getActivity().unregisterReceiver(receiver);
        } catch (RuntimeException re) {
            re.printStackTrace();
        }
    }


    @Override
    public final void onStop() {
        super.onStop();
        // Saves savedDevices under the same key name that loadArguments reads from the arguments
        // bundle.
        Prefs.putString(getActivity(), "SAVED_DEVICE_LIST", savedDevices);

    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A second reload after the view exists; it does nothing while editing.
        reloadDevices();

    }

    // Unbinds the first selected device and re-runs on each valid reply until none remain.
    private static void deleteNextDevice(final SocketManagerFragment fragment) {
        // Checked before every request. Without a network, the spinner closes, the remaining
        // devices stay queued and the fragment stays in edit mode.
        if (!ApiClient.isNetworkAvailable(fragment.getActivity().getApplicationContext())) {
            fragment.progressDialog.cancel();
            Toast.makeText(fragment.getActivity(), fragment.getActivity().getResources().getString(R.string.network_not_connected), Toast.LENGTH_SHORT).show();
        } else {
            // An empty queue means every ticked device was unbound, so the fragment leaves edit
            // mode and closes the spinner.
            if (fragment.selectedDevices.isEmpty()) {
                fragment.exitSelectionMode();
                fragment.progressDialog.cancel();
                return;

            } else if (fragment.selectedDevices.get(0) == null) {
                // A null head also ends the batch the same way.
                fragment.exitSelectionMode();
                fragment.progressDialog.cancel();
                return;
            } else if (fragment.selectedDevices.toString().equals("")) {
                fragment.exitSelectionMode();
                fragment.progressDialog.cancel();
                return;
            }


            // The next pass runs only when this request has answered: a valid reply removes the
            // head and goes on, anything else stops the queue and closes the spinner.
            ApiClient.unbindDevice(fragment.aQuery,
                    AppConfig.sessionToken, fragment.selectedDevices.get(0).id,

                    new JsonCallback(fragment.getActivity().getApplication(), true) {

                        @Override
                        public void handleResponse(String url, JSONObject json,
                                                   AjaxStatus status) {
                            // super runs first so that JsonCallback's own handling happens before
                            // the checks here.
                            super.handleResponse(url, json, status);

                            try {
                                // A reply that fails checkResponse closes the spinner, and the
                                // chain stops with the rest of the queue unsent.
                                if (!ApiClient.checkResponse(json)) {
                                    fragment.progressDialog.cancel();
                                    return;
                                }
                                if (json.get("resCode").equals("403")) {

                                    return;
                                }

                            } catch (JSONException e) {
                                // A reply whose fields cannot be read also closes the spinner and
                                // stops the chain.
                                fragment.progressDialog.cancel();
                            }
                        }

                        @Override
                        protected void onValidResponse(String url,
                                                       JSONObject json, AjaxStatus status) {
                            super.onValidResponse(url, json, status);
                            // With [A, B] queued, A's valid reply leaves [B], and the next call
                            // unbinds B. B's reply leaves [], and the call after that exits edit
                            // mode.
                            fragment.selectedDevices.remove(0);
                            deleteNextDevice(fragment);

                        }


                    });
        }
    }

}
