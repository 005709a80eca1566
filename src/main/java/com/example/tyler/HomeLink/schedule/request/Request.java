/*
 * One queued call: the relative path, its parameters and the callback that gets the JSON result.
 */
package com.example.tyler.HomeLink.schedule.request;

import java.util.Map;

final class Request
{
    public JsonCallback  callback;
    public String        path;
    public Map<String, String> params;
}
