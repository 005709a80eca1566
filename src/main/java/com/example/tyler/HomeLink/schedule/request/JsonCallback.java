/*
 * Receives the JSON object returned by a finished queued request.
 */
package com.example.tyler.HomeLink.schedule.request;

import org.json.JSONObject;

public interface JsonCallback
{
    void onResult(final JSONObject result);
}
