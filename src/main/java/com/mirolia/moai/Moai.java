/*
 * Keeps the host activity in a static field set by onCreate, and declares the native entry points
 * the engine implements. onCreate must run before getExpansionVersion, which reads the stored
 * activity without a null check.
 */
package com.mirolia.moai;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Java side of the native engine. The calls into the engine are native; the host hands it the
 * activity in onCreate.
 */
public class Moai {

	public enum ApplicationState {
		APPLICATION_RUNNING
	}

	private static Activity activity = null;

	public static void onCreate(Activity activity) {
		Moai.activity = activity;
	}

	/**
	 * The main expansion file's version, which by the store's rule is the app's versionCode.
	 */
	public static int getExpansionVersion() {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// When the package can't be found, the stack trace is printed and 0 is returned, so a
			// caller sees version 0 and nothing else.
			return 0;
		}
	}

	/**
	 * True when the game took the press.
	 */
	public static native boolean backButtonPressed();

	public static native void runScript(String filename);

	public static native void setApplicationState(ApplicationState state);

	public static native void startSession(boolean resumed);
}
