/*
 * An interface with no methods that `DeviceListFragment` requires its host activity to implement.
 */
package com.example.tyler.HomeLink.device;

public interface OnFragmentInteractionListener {
}
