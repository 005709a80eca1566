/*
 * Declares an empty final utility class with no members; it cannot be subclassed.
 */
package com.example.tyler.HomeLink;

public final class AppUtils {
}
