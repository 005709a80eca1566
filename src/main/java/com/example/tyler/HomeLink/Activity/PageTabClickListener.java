/*
 * Handles a click on one tab of DeviceDetailActivity by moving the activity's ViewPager to the
 * page index fixed when this listener was built.
 */
package com.example.tyler.HomeLink.Activity;

import android.view.View;

public final class PageTabClickListener implements View.OnClickListener{

    final DeviceDetailActivity activity;
    private int page = 0;
    public PageTabClickListener(DeviceDetailActivity activity, int i)
    {
        this.activity = activity;
        page = i;
    }

    @Override
    public void onClick(View v)
    {
        activity.viewPager.setCurrentItem(page);
    }
}
