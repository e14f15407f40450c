/*
 * Lets callers get a Volley request queue and a tag string from the host.
 */
package com.nortavan.paifanandroid.tools;

import com.android.volley.RequestQueue;

public interface RequestQueueCallback {
    RequestQueue getRequestQueue();
    String getTag();
}
