/*
 * Stand-in for the ad SDK, which no registry serves: a plain replacement with the names its callers
 * spell. The SDK's configuration (token and secret) and the user's opt-out, kept in the app's
 * preferences.
 */
package com.playhaven.android;

import android.content.Context;
import android.content.SharedPreferences;

public class e {

    private static SharedPreferences preferences(Context context) throws h {
        if (context == null) {
            throw new h("No context");
        }
        return context.getSharedPreferences("playhaven", Context.MODE_PRIVATE);
    }

    /** Configures the SDK. */
    public static void a(Context context, String token, String secret) throws h {
        if (token == null || secret == null) {
            throw new h("Missing token or secret");
        }
        preferences(context).edit().putString("token", token).putString("secret", secret).apply();
    }

    static boolean isConfigured(Context context) throws h {
        return preferences(context).contains("token");
    }

    /** The opt-out status; refused until the SDK is configured. */
    public static boolean b(Context context) throws h {
        if (!isConfigured(context)) {
            throw new h("Not configured");
        }
        return preferences(context).getBoolean("optOut", false);
    }

    /** Sets the opt-out status; refused until the SDK is configured. */
    public static void a(Context context, boolean optOut) throws h {
        if (!isConfigured(context)) {
            throw new h("Not configured");
        }
        preferences(context).edit().putBoolean("optOut", optOut).apply();
    }
}
