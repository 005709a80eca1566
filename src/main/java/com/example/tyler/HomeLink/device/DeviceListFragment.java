/*
 * Shows the user's socket devices as a horizontal strip of tiles, with a username label taken from
 * the `USERNAME` argument. The tile adapter is built over `entries` from `onCreate` and is
 * reloaded and redrawn on resume and whenever a `DeviceListUpdated` broadcast arrives. A
 * `DeviceListReceiver` is registered with each created view and unregistered when the view is
 * destroyed. Tapping the title row opens `SocketManagerFragment` with the saved session values
 * from prefs and hides the toolbar. The hosting activity must implement
 * `OnFragmentInteractionListener`.
 */
package com.example.tyler.HomeLink.device;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import com.example.tyler.HomeLink.adapter.DeviceTileAdapter;
import com.example.tyler.HomeLink.device2.Device;
import com.example.tyler.HomeLink.device2.DeviceManager;
import com.example.tyler.HomeLink.device2.LightDevice;
import com.example.tyler.HomeLink.device2.SocketDevice;
import com.example.tyler.HomeLink.prefs.Prefs;

import hk.com.hundredpercent.HomeLink.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListFragment extends BaseDeviceListFragment implements View.OnClickListener {
  /**
   * Created lazily by `getInstance`; the constructor is public as well, so other instances can
   * still be made.
   */
  private static DeviceListFragment instance = null;

  DeviceTileAdapter deviceAdapter;
  RecyclerView deviceList;
  TextView usernameLabel;
  LinearLayout titleLayout;
  View rootView;

  AQuery query;

  private DeviceManager deviceRepo;
  List<Device> devices = new ArrayList<>();
  List<SocketDevice> entries = new ArrayList<>();
  List<LightDevice> lightDevices = new ArrayList<>();
  boolean loaded = false;
  private boolean registered = false;

  private DeviceListReceiver receiver;

  final String LOG_TAG = getClass().getSimpleName();
  private String logTag = "dslvTag";

  public static DeviceListFragment getInstance() {
    if (instance == null) instance = new DeviceListFragment();

    return instance;
  }

  public DeviceListFragment() {
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    FragmentManager fm = getFragmentManager();
    super.onActivityCreated(savedInstanceState);
  }


  private OnFragmentInteractionListener listener;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    deviceRepo = DeviceManager.instance;
    // `entries` must be filled here before `onCreateView`, which hands it to the tile adapter.
    entries = DeviceManager.getSocketDevices();
  }

  @Override
  public void onStart() {
    super.onStart();

    try {
      // If the activity does not implement the interface, the cast fails here and a
      // `ClassCastException` naming the activity is thrown.
      listener = (OnFragmentInteractionListener) getActivity();
    } catch (ClassCastException e) {
      throw new ClassCastException(getActivity().toString()
              + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Runs before the adapter is built, which reads `args.userId`.
    loadArguments();

    rootView = inflater.inflate(R.layout.fragment_device, container, false);

    query = new AQuery(rootView);

    deviceList = (RecyclerView) rootView.findViewById(R.id.recyclerView);

    usernameLabel = (TextView) rootView.findViewById(R.id.fragment_device_username);

    String userEmail = getArguments().getString("USERNAME");
    try {
      userEmail = userEmail.substring(0, userEmail.indexOf("@"));
      usernameLabel.setText(userEmail);
    } catch (Exception e) {
      e.printStackTrace();
      usernameLabel.setText(userEmail);
    }

    titleLayout = (LinearLayout) rootView.findViewById(R.id.Socket_Title_Layout);
    titleLayout.setOnClickListener(this);


    // Registered here and unregistered in onDestroyView. Failures in either place are only logged.
    IntentFilter filter = new IntentFilter("DeviceListUpdated");
    receiver = new DeviceListReceiver(this);
    try {
      getActivity().registerReceiver(receiver, filter);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Lays out the tiles in one horizontal row that is not reversed.
    deviceList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
    deviceList.setHasFixedSize(false);
    deviceList.clearAnimation();


    // Gets an immediate reload before being attached, so the first layout shows current devices.
    deviceAdapter = new DeviceTileAdapter(getActivity(), entries, args.userId, "horizontal", "wpDevice");
    deviceAdapter.reloadWpDevices();
    deviceList.setAdapter(deviceAdapter);

    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cleared along with the view; `onStart` sets it again.
    listener = null;

    try {
      getActivity().unregisterReceiver(receiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The adapter exists only after `onCreateView` and the repository only after `onCreate`, so a
    // resume before either skips the reload.
    if (deviceAdapter != null && deviceRepo != null) {
      // Reload, then redraw the strip, the same as the broadcast receiver does.
      deviceAdapter.reloadWpDevices();
      deviceAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onClick(View v) {
    Fragment fragment;
    FragmentManager fm = getFragmentManager();
    switch (v.getId()) {
      // Opens SocketManagerFragment with the saved session values copied from prefs into its
      // arguments, then hides the activity toolbar.
      case R.id.Socket_Title_Layout:
        fragment = new SocketManagerFragment();
        Bundle bundle = new Bundle();
        // Copies the session values from prefs (user id, poll interval, token, username, password
        // and saved device list) into the new fragment's arguments.
        String USERID = Prefs.getString(getActivity(), "USERID");
        bundle.putString("USERID", USERID);

        String APPINTERVAL = Prefs.getString(getActivity(), "APPINTERVAL");
        bundle.putString("APPINTERVAL", APPINTERVAL);

        String TOKEN = Prefs.getString(getActivity(), "TOKEN");
        bundle.putString("TOKEN", TOKEN);

        String USERNAME = Prefs.getString(getActivity(), "USERNAME");
        bundle.putString("USERNAME", USERNAME);

        String PASSWORD = Prefs.getString(getActivity(), "PASSWORD");
        bundle.putString("PASSWORD", PASSWORD);

        String SAVED_DEVICE_LIST = Prefs.getString(getActivity(), "SAVED_DEVICE_LIST");
        bundle.putString("SAVED_DEVICE_LIST", SAVED_DEVICE_LIST);
        bundle.toString();
        PackageInfo pInfo = null;
        try {
          // Adds `APPVERSION` from the app's package info; if the lookup fails, that key is left
          // out and the rest still go ahead.
          pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
          String version = pInfo.versionName;
          bundle.putString("APPVERSION", version);
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }

        fragment.setArguments(bundle);
        // `replace` swaps out whatever is in `container`, and the back stack entry returns here on
        // Back. The toolbar hidden below is not shown again by this class.
        fm.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);
        break;
    } // end of main switch
  } // end of main onClick


}
