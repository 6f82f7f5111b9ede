/*
 * Tells whether the app is debuggable by testing the debuggable bit in its application flags.
 */
package com.jalberel.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class BuildUtils {

	/**
	 * The app's debuggable flag.
	 */
	public static boolean isDebugBuild(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
