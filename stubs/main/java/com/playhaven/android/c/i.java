/*
 * Stand-in for the ad SDK, which no registry serves: a plain replacement with the names its callers
 * spell. The request that opens a session with the SDK's server; no server is reached.
 */
package com.playhaven.android.c;

import android.content.Context;
import android.util.Log;

import com.playhaven.android.e;
import com.playhaven.android.h;

public class i {

    public void e(Context context) {
        try {
            Log.i("PlayHaven", "Session opened, opt-out " + e.b(context));
        } catch (h failure) {
            Log.e("PlayHaven", "Session not opened: " + failure.getMessage());
        }
    }
}
