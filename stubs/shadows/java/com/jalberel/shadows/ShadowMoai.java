/*
 * Stand-in for the native engine under Robolectric: Moai's native calls, each logged under the tag
 * "Engine". The game leaves the back button unless a test makes it take it.
 */
package com.jalberel.shadows;

import android.util.Log;

import com.mirolia.moai.Moai;
import com.mirolia.moai.Moai.ApplicationState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Moai.class)
public class ShadowMoai {

    public static final String TAG = "Engine";

    private static boolean backButtonTaken = false;

    public static void setBackButtonTaken(boolean taken) {
        backButtonTaken = taken;
    }

    @Resetter
    public static void reset() {
        backButtonTaken = false;
    }

    @Implementation
    protected static boolean backButtonPressed() {
        Log.i(TAG, "backButtonPressed() -> " + backButtonTaken);
        return backButtonTaken;
    }

    @Implementation
    protected static void runScript(String filename) {
        Log.i(TAG, "runScript(" + filename + ")");
    }

    @Implementation
    protected static void setApplicationState(ApplicationState state) {
        Log.i(TAG, "setApplicationState(" + state + ")");
    }

    @Implementation
    protected static void startSession(boolean resumed) {
        Log.i(TAG, "startSession(" + resumed + ")");
    }
}
