/*
 * Singleton that owns the pending-request deque, the single static worker thread and the shared
 * ajax callback. The worker sets current before each call. The callback passes the JSON to that
 * request's own callback, clears current and notifies callbackLock, which frees the worker to send
 * the next one.
 */
package com.example.tyler.HomeLink.schedule.request;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONObject;

import java.util.ArrayDeque;

public final class RequestQueue
{
    private static RequestQueue instance;
    private static QueueWorker worker;
    /**
     * Set only by the first getInstance call. Later calls pass an AQuery that is ignored.
     */
    static AQuery aQuery;
    public JsonCallback listener;
    final Object        pollLock;
    final Object        callbackLock;
    Request             current;
    AjaxCallback        callback;
    ArrayDeque<Request> queue;
    
    private RequestQueue() {
        this.pollLock = new Object();
        this.callbackLock = new Object();
        this.current = null;
        this.callback = new AjaxCallback() {
            public final void callback(final String url, final Object result, final AjaxStatus ajaxStatus) {
                final JSONObject jsonObject = (JSONObject)result;
                RequestQueue.this.current.callback.onResult(jsonObject);
                // Must be cleared before the notify below, because the worker keeps waiting while
                // current is non-null.
                RequestQueue.this.current = null;
                synchronized (RequestQueue.this.callbackLock) {
                    RequestQueue.this.callbackLock.notify();
                }
            }
        };
        this.queue = new ArrayDeque<Request>();
        // The worker is static, so only one thread is ever started, bound to the first instance.
        if (RequestQueue.worker == null) {
            (RequestQueue.worker = new QueueWorker(this)).start();
        }
    }
    
    public static RequestQueue getInstance(final AQuery aQuery) {
        if (RequestQueue.instance == null) {
            RequestQueue.instance = new RequestQueue();
            RequestQueue.aQuery = aQuery;
        }
        return RequestQueue.instance;
    }
}
