package com.example.tyler.HomeLink.device;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.tyler.HomeLink.Layout_Tools.PagerContainer;
import com.viewpagerindicator.CirclePageIndicator;

import hk.com.hundredpercent.HomeLink.R;

public final class DeviceRoomFragment extends Fragment
{
    /**
     * One shared instance for the whole process. Nothing here clears it, so the same fragment
     * object is reused.
     */
    private static DeviceRoomFragment instance = null;

    private OnDeviceRoomInteractionListener listener;

    private PagerContainer pagerContainer;

    private String firstArg;
    private String secondArg;

    // static method
    public static DeviceRoomFragment getInstance() {
        if(instance == null) {
            instance = new DeviceRoomFragment();
        }
        return instance;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host activity must implement OnDeviceRoomInteractionListener, or attaching fails with
        // a RuntimeException.
        if (context instanceof OnDeviceRoomInteractionListener)
        {
            listener = (OnDeviceRoomInteractionListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_room_device, container, false);
        pagerContainer = (PagerContainer)view.findViewById(R.id.pager_container);
        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) view.findViewById(R.id.circlePageIndicator);

        ViewPager pager = pagerContainer.getViewPager();
        PagerAdapter adapter = new ImagePagerAdapter(this);
        pager.setAdapter(adapter);
        // Necessary or the pager will only have one extra page to show
        // make this at least however many pages you can see
        pager.setOffscreenPageLimit(adapter.getCount());

        // A little space between pages
        pager.setPageMargin(15);

        // If hardware acceleration is enabled, you should also remove
        // clipping on the pager for its children.
        pager.setClipChildren(false);

        circlePageIndicator.setViewPager(pager);

        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Clearing the listener on detach keeps the fragment from holding the activity.
        listener = null;
    }

}
