/*
 * Gives static access to the AppContext activity stack; AppException creates the instance lazily
 * before reading it.
 */
package com.example.tyler.HomeLink.common;

import android.app.Activity;

import java.util.Stack;

public final class ActivityStack
{
    static Stack<Activity> activities = AppContext.activities;
    static ActivityStack instance;

    ActivityStack()
    {
        // empty constructor
    }
}
