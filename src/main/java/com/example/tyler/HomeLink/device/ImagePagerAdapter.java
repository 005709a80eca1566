/*
 * Supplies five image pages to the room pager. Each page is an ImageView created on demand and
 * added straight to the container.
 */
package com.example.tyler.HomeLink.device;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import hk.com.hundredpercent.HomeLink.R;

final class ImagePagerAdapter extends PagerAdapter {
    final DeviceRoomFragment fragment;

    ImagePagerAdapter(final DeviceRoomFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Views are built from the fragment's activity, so the fragment must be attached when the
        // pager creates pages.
        final ImageView view = new ImageView(fragment.getActivity());

        // Even positions show the camera icon and odd positions the manage icon. A position
        // outside 0–4 gets an ImageView with no image.
        switch (position) {
            case 0: {
                view.setImageDrawable(fragment.getResources().getDrawable(R.drawable.ic_menu_camera));
                break;
            }
            case 1: {
                view.setImageDrawable(fragment.getResources().getDrawable(R.drawable.ic_menu_manage));
                break;
            }
            case 2: {
                view.setImageDrawable(fragment.getResources().getDrawable(R.drawable.ic_menu_camera));
                break;
            }
            case 3: {
                view.setImageDrawable(fragment.getResources().getDrawable(R.drawable.ic_menu_manage));
                break;
            }
            case 4: {
                view.setImageDrawable(fragment.getResources().getDrawable(R.drawable.ic_menu_camera));
                break;
            }
        }
        // The view itself is the page key. isViewFromObject matches it by identity, and
        // destroyItem removes it by casting it back.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The pager passes back the object from instantiateItem, which is the view itself, so the
        // cast holds.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Must match the number of cases handled in instantiateItem.
        return 5;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
