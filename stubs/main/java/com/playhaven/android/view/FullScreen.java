/*
 * Stand-in for the ad SDK, which no registry serves: a plain replacement with the names its callers
 * spell. The full-screen content of a placement; dismissed with the back button, it returns the
 * extras "placementTag" and "dismissType".
 */
package com.playhaven.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.playhaven.android.Placement;

public class FullScreen extends Activity {

    private static final String PLACEMENT_TAG = "placementTag";

    public static Intent a(Context context, Placement placement) {
        return new Intent(context, FullScreen.class).putExtra(PLACEMENT_TAG, placement.a());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new PlayHavenView(this, getIntent().getStringExtra(PLACEMENT_TAG)));
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent()
                .putExtra(PLACEMENT_TAG, getIntent().getStringExtra(PLACEMENT_TAG))
                .putExtra("dismissType", s.BackButton));
        super.onBackPressed();
    }
}
