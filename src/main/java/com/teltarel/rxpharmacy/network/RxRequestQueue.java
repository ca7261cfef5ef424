package com.teltarel.rxpharmacy.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Singleton class for managing the Volley request queue.
 */
public class RxRequestQueue {

    private static RxRequestQueue instance;
    private RequestQueue requestQueue;

    private RxRequestQueue() {
        // No op constructor
    }

    /**
     * Created lazily. The method is synchronized so concurrent first calls share one instance.
     */
    public static synchronized RxRequestQueue getInstance() {
        if (instance == null) {
            instance = new RxRequestQueue();
        }

        return instance;
    }

    /**
     * Adds request to the queue.
     */
    public<T> void addRequest(Context context, Request<T> request) {
        getRequestQueue(context).add(request);
    }

    /**
     * Only UserDataRefreshRequest instances are cancelled, and disableSave runs on each one
     * before it is cancelled.
     */
    public synchronized void cancelCancelableRequests(Context context) {
        RequestQueue.RequestFilter filter = new RequestQueue.RequestFilter() {

            @Override
            public boolean apply(Request<?> request) {
                // Only refresh requests are cancelled; each one is notified first.
                boolean result = request instanceof UserDataRefreshRequest;
                if (result) {
                    UserDataRefreshRequest refreshRequest = (UserDataRefreshRequest) request;
                    refreshRequest.disableSave();
                }

                return result;
            }
        };
        getRequestQueue(context).cancelAll(filter);
    }

    /**
     * Built once with the application context so the queue holds no activity. Contexts passed in
     * later calls are ignored.
     */
    public RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // Using a custom Http Stack
            requestQueue = Volley.newRequestQueue(context.getApplicationContext(),
                    new RxHttpStack());
        }

        return requestQueue;
    }

}
