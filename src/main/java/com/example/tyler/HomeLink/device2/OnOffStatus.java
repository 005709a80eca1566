/*
 * Holds the on, off or disabled state that parsed devices and their sub-devices take.
 */
package com.example.tyler.HomeLink.device2;

public enum OnOffStatus {
	DEVICE_STATUS_ON,
	DEVICE_STATUS_OFF,
	DEVICE_STATUS_Disable
}
