/*
 * Stand-in for the ad SDK, which no registry serves: a plain replacement with the names its callers
 * spell. The listener of a Placement.
 */
package com.playhaven.android;

import android.os.Bundle;

import com.playhaven.android.view.s;

public interface d_2 {

    /** The content is loaded. */
    void a(Placement placement);

    /** The content failed. */
    void a(Placement placement, h e);

    /** The content was dismissed. */
    void a(Placement placement, s type, Bundle extras);
}
