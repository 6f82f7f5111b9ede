/*
 * Stand-in for the ad SDK, which no registry serves: a plain replacement with the names its callers
 * spell. The view of a placement's content: here its tag as plain text.
 */
package com.playhaven.android.view;

import android.content.Context;
import android.widget.TextView;

public class PlayHavenView extends TextView {

    private final String placementTag;

    public PlayHavenView(Context context, String placementTag) {
        super(context);
        this.placementTag = placementTag;
        setText(placementTag);
    }

    public String b() {
        return placementTag;
    }
}
