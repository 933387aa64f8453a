package com.gartevia.studios.swipeforfacebook.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Process-wide holder of one Volley queue shared by all fetches, so cancel-by-tag reaches every
 * pending request.
 */
public class RequestManager {
    private static RequestManager sInstance;
    private RequestQueue requestQueue;
    /**
     * Static and overwritten only when the single instance is built; it holds the application
     * context so no activity is kept alive by the field or the queue.
     */
    private static Context appContext;

    private RequestManager(Context context) {
        appContext = context.getApplicationContext();
        requestQueue = getRequestQueue();
    }

    /**
     * Synchronized so concurrent first calls cannot create two queues. Later calls ignore their
     * context.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RequestManager(context);
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}
