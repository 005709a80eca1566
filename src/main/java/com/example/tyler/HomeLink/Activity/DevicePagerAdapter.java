/*
 * Feeds device detail pages to a ViewPager from a list that addFragment fills, so page positions
 * follow insertion order. Each fragment records its own position in pageIndex when added, and
 * getItem gives it the current device's id under the "deviceID" key before returning it.
 */
package com.example.tyler.HomeLink.Activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.example.tyler.HomeLink.device.BaseFragment;

import java.util.ArrayList;

public final class DevicePagerAdapter extends FragmentPagerAdapter{
    ArrayList<BaseFragment> fragments = new ArrayList<>();

    public DevicePagerAdapter(FragmentManager fm){
        super(fm);
    }

    @Override
    public Fragment getItem(int position){
        BaseFragment fragment = fragments.get(position);
        Bundle args = new Bundle();
        // The id is read from the static DeviceDetailActivity.device on every call, so that device
        // must be set before the pager asks for its first page.
        args.putString("deviceID", DeviceDetailActivity.device.id);
        fragment.setArguments(args);
        return fragment;
    }

    int index;

    public void addFragment(BaseFragment detailFragment){
        // Taking the size before adding makes pageIndex equal the list position; the third
        // fragment added gets 2, the position getItem will receive for it.
        detailFragment.pageIndex = fragments.size();
        fragments.add(detailFragment);
    }

    @Override
    public int getCount(){
        return fragments.size();
    }
}
