/*
 * Treats both null and a zero-length string as empty.
 */
package com.example.tyler.HomeLink.common;

public final class StringUtils
{
    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }
}
