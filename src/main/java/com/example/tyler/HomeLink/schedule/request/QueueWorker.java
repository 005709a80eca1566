/*
 * Background thread that sends queued requests one at a time. It takes the next request, marks it
 * as current, starts the ajax call and blocks until the response callback clears current. When the
 * queue is empty, it sleeps up to one second before polling again.
 */
package com.example.tyler.HomeLink.schedule.request;

import org.json.JSONObject;

final class QueueWorker extends Thread
{
    final RequestQueue owner;
    
    QueueWorker(final RequestQueue owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        super.run();
        while (true) {
            final Request request = this.owner.queue.poll();
            if (request != null) {
                this.owner.current = request;
                RequestQueue.aQuery.ajax("https://app.service.example/" + request.path, request.params, JSONObject.class, this.owner.callback);
                // Wait for the response callback before sending the next request
                synchronized (this.owner.callbackLock) {
                    try {
                        // The loop checks current before waiting, so a response that arrived
                        // before this point does not leave the thread waiting forever.
                        while (this.owner.current != null) {
                            this.owner.callbackLock.wait();
                        }
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Skips the idle sleep, so the next queued request is sent at once.
                    continue;
                }
            }
            synchronized (this.owner.pollLock) {
                try {
                    this.owner.pollLock.wait(1000L);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
