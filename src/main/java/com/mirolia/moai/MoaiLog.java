/*
 * Writes info-level messages to the Android log under one fixed tag.
 */
package com.mirolia.moai;

import android.util.Log;

public class MoaiLog {

	public static void i(String message) {
		Log.i("MoaiLog", message);
	}
}
