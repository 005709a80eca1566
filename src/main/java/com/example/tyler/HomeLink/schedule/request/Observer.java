/*
 * Empty marker interface; it declares no methods to implement.
 */
package com.example.tyler.HomeLink.schedule.request;

public interface Observer
{
}
