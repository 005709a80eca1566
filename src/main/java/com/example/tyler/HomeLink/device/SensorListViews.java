/*
 * Holds the widgets that SensorListFragment.onCreateView looks up, so exitEditMode and the edit
 * handler can show or hide buttons; exitEditMode treats a null holder as no view yet.
 */
package com.example.tyler.HomeLink.device;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mobeta.android.dslv.DragSortListView;

final class SensorListViews
{
    final SensorListFragment owner;

    RelativeLayout topBar;
    RelativeLayout editBar;

    DragSortListView deviceList;
    ImageView editButton;
    ImageView pairingButton;
    ImageView backButton;
    ImageView refreshButton;
    ImageView shareButton;

    SensorListViews(SensorListFragment owner)
    {
        this.owner = owner;
    }
}
