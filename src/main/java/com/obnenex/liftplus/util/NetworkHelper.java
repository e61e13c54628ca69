package com.obnenex.liftplus.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

/**
 * Manages network request queue. Must be initialized in application first.
 */
public class NetworkHelper {

    /**
     * Set only by init(); getInstance() returns null until init() has run.
     */
    private static NetworkHelper mInstance;

    private final RequestQueue mRequestQueue;

    private NetworkHelper(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Initializes the singleton NetworkHelper instance.
     *
     * @param context Context
     * @return The singleton instance.
     */
    public static NetworkHelper init(Context context) {
        // Later calls return the existing instance and ignore their context.
        if (null == mInstance) {
            mInstance = new NetworkHelper(context);
        }
        return mInstance;
    }

    /**
     * @return The singleton instance.
     */
    public synchronized static NetworkHelper getInstance() {
        return mInstance;
    }

    /**
     * Creates a GET JsonObjectRequest and adds it to the request queue.
     *
     * @param url      URL to get
     * @param listener Response Listener
     * @param error    Error Listener
     * @return Request made
     */
    public Request<?> getJson(String url, Response.Listener<JSONObject> listener, Response.ErrorListener error) {
        // add the request object to the queue to be executed
        return mRequestQueue.add(new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, listener, error));
    }
}
