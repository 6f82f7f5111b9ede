/*
 * Stand-in for the ad SDK, which no registry serves: a plain replacement with the names its callers
 * spell. A placement, named by its tag, preloads its content: loaded once the SDK is configured,
 * failed otherwise.
 */
package com.playhaven.android;

import android.content.Context;

public class Placement {

    private final String tag;
    private d_2 listener;

    public Placement(String tag) {
        this.tag = tag;
    }

    public String a() {
        return tag;
    }

    public void a(d_2 listener) {
        this.listener = listener;
    }

    /** Preloads the content and tells the listener the outcome. */
    public void a(Context context) {
        if (listener == null) {
            return;
        }
        try {
            if (e.isConfigured(context)) {
                listener.a(this);
                return;
            }
            listener.a(this, new h("Not configured"));
        } catch (h failure) {
            listener.a(this, failure);
        }
    }
}
