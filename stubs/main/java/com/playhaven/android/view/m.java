/*
 * Stand-in for the ad SDK, which no registry serves: a plain replacement with the names its callers
 * spell. The listener of a PlayHavenView.
 */
package com.playhaven.android.view;

import android.os.Bundle;

import com.playhaven.android.h;

public interface m {

    /** The content failed. */
    void a(PlayHavenView view, h e);

    /** The content was dismissed. */
    void a(PlayHavenView view, s type, Bundle extras);
}
