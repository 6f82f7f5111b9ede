/*
 * Stand-in for the device where Robolectric falls short: its InputMethodManager is never active.
 * Here the input method is active while the soft keyboard shows.
 */
package com.jalberel.shadows;

import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

@Implements(InputMethodManager.class)
public class ShadowActiveInputMethodManager extends ShadowInputMethodManager {

    @Implementation
    @Override
    protected boolean isActive() {
        return isSoftInputVisible();
    }
}
