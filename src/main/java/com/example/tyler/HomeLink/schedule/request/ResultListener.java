/*
 * Empty listener interface extending EventListener, with no methods of its own.
 */
package com.example.tyler.HomeLink.schedule.request;

import java.util.EventListener;

public interface ResultListener extends EventListener
{
}
