/*
 * Orders Device objects by sequence in descending order by comparing right to left; an argument
 * that is not a Device causes a ClassCastException.
 */
package com.example.tyler.HomeLink.adapter;

import com.example.tyler.HomeLink.device2.Device;

import java.util.Comparator;

public final class DeviceSequenceComparator implements Comparator {

    @Override
    public final int compare(Object lhs, Object rhs) {
        return ((Device) rhs).sequence.compareTo(((Device) lhs).sequence);
    }
}
