/*
 * Connects PlayHaven placements to native code. One lazily created instance holds the Activity
 * given to onCreate, and initialization, the opt-out calls and showContent all use that Activity.
 * showContent builds a Placement, passes it this instance and the activity, and, unless only
 * preloading, launches a full-screen activity for a result. Callback overrides and a matching
 * activity result each forward a placement tag, plus a dismiss type name for dismissals, to the
 * native onContent methods.
 */
package com.jalberel.playhaven;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.playhaven.android.Placement;
import com.playhaven.android.c.i;
import com.playhaven.android.d_2;
import com.playhaven.android.e;
import com.playhaven.android.h;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenView;
import com.playhaven.android.view.m;
import com.playhaven.android.view.s;

public class PlayhavenWrapper implements d_2, m {

	private static PlayhavenWrapper instance = null;

	private Activity activity = null;

	public static PlayhavenWrapper get() {
		if (instance == null) {
			instance = new PlayhavenWrapper();
		}

		return instance;
	}

	public static boolean getOptOutStatus() {
		PlayhavenWrapper api = PlayhavenWrapper.get();
		try {
			// If the call throws h, the stack trace is printed and the status is reported as opted
			// out.
			return e.b(api.activity);
		} catch (h e) {
			e.printStackTrace();
			return true;
		}
	}

	public static void initPlayhaven(String token, String secret) {
		PlayhavenWrapper api = PlayhavenWrapper.get();

		Log.d("[PlayHavenWrapper - JAVA]", "Init Playhaven...");
		// If onCreate has not stored an activity, initialization logs an error and returns before
		// any SDK call.
		if (api.activity == null) {
			Log.e("[PlayHavenWrapper - JAVA]", "Failed! Missing context!");
			return;

		}

		// If the call with token and secret throws, the rest of initialization is skipped and no
		// OK is logged.
		try {
			e.a(api.activity, token, secret);
		} catch (h e) {
			e.printStackTrace();
			return;
		}

		i request = new i();
		request.e(api.activity);

		Log.d("[PlayHavenWrapper - JAVA]", "Init Playhaven... OK");
	}

	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// This is the same request code that showContent passes to startActivityForResult, so only
		// results from that launch reach the native dismissal callback.
		if (4294062 == requestCode) {
			String placementTag = data.getStringExtra("placementTag");
			s type = (s) data
					.getSerializableExtra("dismissType");

			onContentDismissed(placementTag, type.name());
		}
	}

	/**
	 * Implemented in native code. Each method receives the placement tag, and the dismissal method
	 * also receives the name of the dismiss type.
	 */
	public static native void onContentDismissed(String placementTag,
			String dismissType);

	public static native void onContentFailed(String placementTag);

	public static native void onContentLoaded(String placementTag);

	public static void onCreate(Activity activity) {
		PlayhavenWrapper api = PlayhavenWrapper.get();
		api.activity = activity;
	}

	public static void setOptOutStatus(boolean trackingOptOut) {
		PlayhavenWrapper api = PlayhavenWrapper.get();
		try {
			e.a(api.activity, trackingOptOut);
		} catch (h e) {
			e.printStackTrace();
		}
	}

	public static void showContent(String placementString, boolean aPreloadFlag) {
		Log.d("[PlayHavenWrapper - JAVA]", "Placement: " + placementString);

		PlayhavenWrapper api = PlayhavenWrapper.get();

		Placement placement = new Placement(placementString);
		// Hands over this instance, whose overrides below forward to native code, before the
		// activity.
		placement.a(api);

		placement.a(api.activity);
		Log.d("[PlayHavenWrapper - JAVA]", "Placement " + placementString
				+ " preload ok");

		// With aPreloadFlag set, the method ends after the placement calls. Otherwise it starts
		// the full-screen activity with request code 4294062, which onActivityResult matches.
		if (!aPreloadFlag) {
			api.activity.startActivityForResult(
					FullScreen.a(api.activity, placement),
					4294062);
			Log.d("[PlayHavenWrapper - JAVA]", "Placement " + placementString
					+ " ok");
		}
	}

	/**
	 * Each override below passes the tag string of the placement or view to the matching native
	 * callback. The failure overrides print the h stack trace first.
	 */
	@Override
	public final void a(Placement placement) {
		onContentLoaded(placement.a());
	}

	@Override
	public final void a(Placement placement, h e) {
		e.printStackTrace();
		onContentFailed(placement.a());
	}

	@Override
	public final void a(Placement placement,
			s type, Bundle extras) {
		onContentDismissed(placement.a(), type.name());
	}

	@Override
	public final void a(PlayHavenView view, h e) {
		e.printStackTrace();
		onContentFailed(view.b());
	}

	@Override
	public final void a(PlayHavenView view,
			s type, Bundle extras) {
		Log.d("[PlayHavenWrapper - JAVA]", "ViewDismissed: " + view.b()
				+ " type: " + type.name());

		onContentDismissed(view.b(), type.name());
	}
}
