package com.example.tyler.HomeLink.device2;

/**
 * Kind of light, from the type code in its id: one white light and one colour light.
 */
public final class LightKind
{
	public static final int OTHER = 0;
	public static final int whiteKind = 1;
	public static final int colorKind = 2;
}
