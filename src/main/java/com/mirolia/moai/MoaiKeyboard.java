/*
 * Hides the soft keyboard from the stored activity's window, using its decor view's window token.
 * onCreate must store the activity first, since hideKeyboard reads it unchecked.
 */
package com.mirolia.moai;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * The soft keyboard of the game's activity.
 */
public class MoaiKeyboard {

	private static Activity activity = null;

	public static void onCreate(Activity activity) {
		MoaiKeyboard.activity = activity;
	}

	public static void hideKeyboard() {
		InputMethodManager mgr = (InputMethodManager)activity.getSystemService( Context.INPUT_METHOD_SERVICE );
		mgr.hideSoftInputFromWindow( activity.getWindow().getDecorView().getWindowToken(), 0 );
	}
}
