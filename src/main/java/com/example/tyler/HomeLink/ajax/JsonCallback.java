/*
 * Handles JSON responses from AQuery requests: the constructor sets a 3000 timeout and, when
 * asked, a progress dialog. callback passes each result to handleResponse, which forwards it to
 * the onValidResponse hook only when ApiClient.checkResponse accepts it.
 */
package com.example.tyler.HomeLink.ajax;

import android.app.AlertDialog;
import android.content.Context;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.tyler.HomeLink.common.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonCallback extends AjaxCallback<JSONObject> {
    Context context;
    int timeout = 3000;

    public JsonCallback(Context context, boolean showProgress) {
        this.context = context;
        if (showProgress) {
            AlertDialog dialog = ProgressDialogs.create(this.context);
            progress(dialog);
        }

        setTimeout(timeout);
    }

    @Override
    public void callback(String url, JSONObject json, AjaxStatus status) {
       handleResponse(url, json, status);
    }

    public void handleResponse(String url, JSONObject json, AjaxStatus status) {
        try {
            if (ApiClient.checkResponse(json))
                onValidResponse(url, json, status);

        } catch (JSONException ignored) { } catch (Exception ignored) { }
    }

    /**
     * Subclasses override this; any exception it throws is swallowed by handleResponse, so
     * failures here pass silently.
     */
    protected void onValidResponse(String url, JSONObject json, AjaxStatus status) {
        // 留给继承者实现
    }
}
