/*
 * Keeps one lazily created instance that holds a Mixpanel client and the Android context, with
 * every entry point static. onCreate must run before initMixPanel, because the token choice checks
 * for a debug build through the stored context and the client is created from it. The onStop and
 * onDestroy lifecycle hooks only flush queued events. track and registerSuperProperties log their
 * payload, indented by one space, and then hand it to the client.
 */
package com.jalberel.mixpanel;

import android.content.Context;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.jalberel.utils.BuildUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MixPanelWrapper {

	private static MixPanelWrapper instance = null;
	private static final String tag = MixPanelWrapper.class.getName();

	private MixpanelAPI mixPanel = null;
	private Context context = null;

	/**
	 * Singleton
	 */
	private MixPanelWrapper() {
	}

	private static MixPanelWrapper getInstance() {
		if (instance == null) {
			instance = new MixPanelWrapper();
		}

		return instance;
	}

	/**
	 * Flush contents to MixPanel's server
	 */
	public static void flush() {
		// Checking the field first means a flush before any other call creates no instance and
		// does nothing.
		if (instance != null) {
			MixPanelWrapper api = MixPanelWrapper.getInstance();

			if (api.mixPanel != null) {
				api.mixPanel.flush();
				Log.d(tag, "Flushed!");
			}
		}
	}

	public static void initMixPanel(String developmentToken,
			String liveToken) {
		MixPanelWrapper api = MixPanelWrapper.getInstance();

		// Flush previous buffer
		if (api.mixPanel != null) {
			flush();
		}

		Log.d(tag, "InitMixPanel. Token : "
				+ (api.isDebug() ? "Debug" : "Release"));

		// Example: a debug build gets developmentToken, and a release build gets liveToken.
		String token = api.isDebug() ? developmentToken : liveToken;
		api.mixPanel = MixpanelAPI.getInstance(api.context, token);
        // Passes the client's existing distinct id back to identify.
        api.mixPanel.identify(api.mixPanel.getDistinctId());
	}

	public static void onCreate(Context context) {
		MixPanelWrapper api = MixPanelWrapper.getInstance();
		api.context = context;
	}

	public static void onDestroy() {
		flush();
	}

	public static void onStop() {
        flush();
	}

	public static void registerSuperProperties(JSONObject properties, boolean once) {
		try {
			Log.d(tag, "Register Super properties : "
					+ properties.toString(1)
					+ " " + (once ? "once" : "no once"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (once) {
			getInstance().mixPanel.registerSuperPropertiesOnce(properties);
		} else {
			getInstance().mixPanel.registerSuperProperties(properties);
		}
	}

	public static void track(String eventName, JSONObject properties) {
		if (properties == null) {
			Log.d(tag, "Track : Event : " + eventName);
		} else {
			try {
                Log.d(tag, "Track : Event : " + eventName
                        + " properties : "
                        + properties.toString(1));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// properties may be null here, and only the log line differs in that case.
		getInstance().mixPanel.track(eventName, properties);
	}

    private boolean isDebug() {
        return BuildUtils.isDebugBuild(context);
    }

}
