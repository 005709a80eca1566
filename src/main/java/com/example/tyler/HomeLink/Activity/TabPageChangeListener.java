/*
 * Keeps DeviceDetailActivity's tab cursor and its fragments' active state in step with the
 * ViewPager. The constructor precomputes the cursor's x position for tabs 1 to 3 from the
 * activity's cursorOffset and cursorWidth. onPageSelected animates the cursor from the previous
 * tab's position to the new one and records the new tab in activity.currentTab, which
 * onPageScrolled uses to mark one fragment active.
 */
package com.example.tyler.HomeLink.Activity;

import android.support.v4.view.ViewPager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public final class TabPageChangeListener implements ViewPager.OnPageChangeListener
{
    int tabOffset1;
    int tabOffset2;
    int tabOffset3;

    final DeviceDetailActivity activity;

    public TabPageChangeListener(DeviceDetailActivity activity)
    {
        this.activity = activity;

        // One tab stride is the cursor width plus an offset on each side; with cursorOffset 10 and
        // cursorWidth 100 the offsets are 120, 240 and 360. They are fixed here, so the activity
        // must have set both values before building this listener.
        tabOffset1 = activity.cursorOffset * 2 + activity.cursorWidth;
        tabOffset2 = tabOffset1 * 2;
        tabOffset3 = tabOffset1 * 3;
    }

    @Override
    public void onPageScrollStateChanged(int arg0)
    {}

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2)
    {
        // Runs on every scroll callback: all fragments are deactivated, then the one at currentTab
        // is reactivated, so currentTab must be a valid index into the list. Because currentTab
        // changes only in onPageSelected, the previous page stays active during a swipe until the
        // new page is selected.
        for (int i = 0; i < activity.pagerAdapter.fragments.size(); i++)
        {
            activity.pagerAdapter.fragments.get(i).setInactive();
        }
        activity.pagerAdapter.fragments.get(activity.currentTab).setActive();
    }

    @Override
    public void onPageSelected(int arg0)
    {
        Animation animation = null;
        // The outer case is the new page and the inner test is the tab the cursor is leaving; tab
        // 0 is reached at x 0 but left from cursorOffset.
        switch (arg0) {
            case 0:
                if (activity.currentTab == 1)
                {
                    animation = new TranslateAnimation(tabOffset1, 0, 0, 0);
                }
                else if (activity.currentTab == 2)
                {
                    animation = new TranslateAnimation(tabOffset2, 0, 0, 0);
                }
                else if (activity.currentTab == 3)
                {
                    animation = new TranslateAnimation(tabOffset3, 0, 0, 0);
                }
                break;
            case 1:
                if (activity.currentTab == 0)
                {
                    animation = new TranslateAnimation(activity.cursorOffset, tabOffset1, 0, 0);
                }
                else if (activity.currentTab == 2)
                {
                    animation = new TranslateAnimation(tabOffset2, tabOffset1, 0, 0);
                }
                else if (activity.currentTab == 3)
                {
                    animation = new TranslateAnimation(tabOffset3, tabOffset1, 0, 0);
                }
                break;
            case 2:
                if (activity.currentTab == 0)
                {
                    animation = new TranslateAnimation(activity.cursorOffset, tabOffset2, 0, 0);
                }
                else if (activity.currentTab == 1)
                {
                    animation = new TranslateAnimation(tabOffset1, tabOffset2, 0, 0);
                }
                else if (activity.currentTab == 3)
                {
                    animation = new TranslateAnimation(tabOffset3, tabOffset2, 0, 0);
                }
                break;
            case 3:
                if (activity.currentTab == 0) {
                    animation = new TranslateAnimation(activity.cursorOffset, tabOffset3, 0, 0);
                } else if (activity.currentTab == 1) {
                    // Moving from tab 1 to tab 3 with a 120 stride gives TranslateAnimation(120,
                    // 360, 0, 0), a 240-pixel slide to the right.
                    animation = new TranslateAnimation(tabOffset1, tabOffset3, 0, 0);
                } else if (activity.currentTab == 2) {
                    animation = new TranslateAnimation(tabOffset2, tabOffset3, 0, 0);
                }
                break;
        }

        // currentTab is updated only after the start position has been chosen, since the branches
        // above need the old tab.
        activity.currentTab = arg0;
        // setFillAfter keeps the cursor at the end position once the 300 ms slide finishes,
        // instead of jumping back.
        animation.setFillAfter(true);
        animation.setDuration(300);
        activity.cursor.startAnimation(animation);
    }
}
