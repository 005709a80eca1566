/*
 * Drives the three-page registration ViewPager, inflating one layout per position and returning
 * the inflated view itself as the page key. After each inflation it re-binds the activity's email,
 * password and confirm-password fields and the agree button, adds focus listeners that slide the
 * pager's grandparent layout up while a field has focus, and adds a click listener that flips
 * activity.termsAgreed.
 */
package com.example.tyler.HomeLink.Activity;

import android.animation.ObjectAnimator;
import android.content.res.ColorStateList;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import hk.com.hundredpercent.HomeLink.R;

final class RegisterPagerAdapter extends PagerAdapter{
    final RegisterActivity activity;
    RegisterPagerAdapter(RegisterActivity activity){
        this.activity = activity;
    }

    @Override
    public int getCount(){
        return 3;
    }

    @Override
    public final boolean isViewFromObject(View arg0, Object arg1){
        // instantiateItem returns the page view as its key, so identity comparison is all that is
        // needed.
        return arg0 == arg1;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position){
        ViewGroup views = null;
        LayoutInflater inflater = LayoutInflater.from(activity.context);
        switch (position){
            case 0:
                views = (ViewGroup) inflater.inflate(R.layout.register_viewpager, container, false);
                container.addView(views);
                break;
            case 1:
                views = (ViewGroup) inflater.inflate(R.layout.register_viewpager2, container, false);
                container.addView(views);
                break;
            case 2:
                views = (ViewGroup) inflater.inflate(R.layout.register_viewpager3, container, false);
                container.addView(views);
                break;
        }

        // Assumes the pager sits two levels inside a LinearLayout; any other parent type makes
        // this cast throw ClassCastException.
        final LinearLayout layout = (LinearLayout) container.getParent().getParent();


        final AppCompatRadioButton button = (AppCompatRadioButton) activity.findViewById(R.id.agree);
        // findViewById searches the whole activity, so these lookups run again on every page
        // instantiation and overwrite the fields, possibly with null when no view with that id is
        // attached at the time; hence the checks below.
        activity.emailEditText = (EditText) activity.findViewById(R.id.register_email);
        activity.passwordEditText = (EditText) activity.findViewById(R.id.register_password);
        activity.confirmPasswordEditText = (EditText) activity.findViewById(R.id.register_confirm_password);

        if (activity.emailEditText != null) {
            activity.emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    animateLayout(layout , hasFocus);
                }
            });
        }
        if(activity.passwordEditText != null){
            activity.passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    animateLayout(layout, hasFocus);
                }
            });
        }
        if(activity.confirmPasswordEditText != null){
            activity.confirmPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    animateLayout(layout, hasFocus);
                }
            });
        }

        // One state, enabled, is mapped to the accent colour, so the button is tinted with the
        // accent whenever it is enabled.
        ColorStateList colorStateList = new ColorStateList(
                new int[][] { new int[]{ android.R.attr.state_enabled }, }, // enabled
                new int[] { activity.getResources().getColor(R.color.accent) });
        if(button != null) {
            button.setSupportButtonTintList(colorStateList);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // termsAgreed, not the button's own state, decides the new state, so a second
                    // click clears the check, which a radio button on its own would not do.
                    if (!activity.termsAgreed) {
                        button.setChecked(true);
                        activity.termsAgreed = true;
                    } else {
                        button.setChecked(false);
                        activity.termsAgreed = false;
                    }
                }
            });
        }
        return views;
    }

    /**
     * Each child of the container gets its own one-second animation, so the whole group moves
     * together.
     */
    public void animateLayout(LinearLayout container, boolean isVisible){

        int count = container.getChildCount();
        ObjectAnimator animation = null;

        for (int i = 0; i < count; i++){
            View v = container.getChildAt(i);
            if (isVisible){
                // Each focus gain starts from 0; with pageSpacing 120 every child slides from 0 to
                // -120 pixels.
                animation = ObjectAnimator.ofFloat(v, "translationY", 0f, -activity.pageSpacing);
            }
            if (!(isVisible)) {
                // A 0 to 0 animation pins translationY at 0 from the start, so on focus loss the
                // children snap back instead of sliding down.
                animation = ObjectAnimator.ofFloat(v, "translationY", 0f,0f);
            }
            animation.setDuration(1000);
            animation.start();
        }
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object){
        // The object is the view returned by instantiateItem, so removing it undoes that page's
        // addView.
        container.removeView((View) object);
    }
}
