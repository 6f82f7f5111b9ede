/*
 * Stand-in for the native engine under Robolectric: PlayhavenWrapper's native calls, each logged
 * under the tag "Engine".
 */
package com.jalberel.shadows;

import android.util.Log;

import com.jalberel.playhaven.PlayhavenWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PlayhavenWrapper.class)
public class ShadowPlayhavenWrapper {

    @Implementation
    protected static void onContentDismissed(String placementTag, String dismissType) {
        Log.i(ShadowMoai.TAG, "onContentDismissed(" + placementTag + ", " + dismissType + ")");
    }

    @Implementation
    protected static void onContentFailed(String placementTag) {
        Log.i(ShadowMoai.TAG, "onContentFailed(" + placementTag + ")");
    }

    @Implementation
    protected static void onContentLoaded(String placementTag) {
        Log.i(ShadowMoai.TAG, "onContentLoaded(" + placementTag + ")");
    }
}
