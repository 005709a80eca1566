package com.example.tyler.HomeLink.device2;

/**
 * Kinds of device.
 */
public enum DeviceType
{
	/**
	 * Device sets DeviceSensor, and the subclass constructors replace it afterwards.
	 */
	DeviceSensor,
	DeviceSocket,
	DeviceLight
}
