/*
 * Holds the top-bar buttons, the drag-sort list and the header layout of a SocketManagerFragment,
 * which fills these fields in its onCreateView and is kept as owner.
 */
package com.example.tyler.HomeLink.device;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mobeta.android.dslv.DragSortListView;

final class SocketManagerViews {
    ImageView backButton;

    ImageView refreshButton;
    ImageView editButton;
    ImageView shareButton;
    ImageView deleteButton;
    ImageView pairingButton;
    DragSortListView listView;
    RelativeLayout topView;
    final SocketManagerFragment owner;

    SocketManagerViews(final SocketManagerFragment owner) {

        this.owner = owner;
    }

}
