package com.example.tyler.HomeLink.device2;

/**
 * Category of a sensor, from the type code in its id; selects the status icons and whether the
 * detail screen steps a level.
 */
public enum ActionType
{
	PLAIN,
	SENSITIVITY,
	DELAY,
	OTHER
}
