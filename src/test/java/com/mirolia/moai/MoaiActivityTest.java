/*
 * Drives MoaiActivity through Robolectric with ShadowMoai in place of the native engine, then
 * reads back what ShadowMoai logged under its tag. One test plays the GL thread by calling the
 * activity's renderer callbacks directly. The other tests send key events through the
 * LinearLayoutIMETrap that holds the surface view, checking both the return value and whether the
 * soft keyboard still shows. The helpers find views by position: the content view's first child is
 * the trap layout, and that layout's first child is the GLSurfaceView.
 */
package com.mirolia.moai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.jalberel.host.remote_listener.MoaiRenderer;
import com.jalberel.shadows.ShadowMoai;
import com.jalberel.video.playback.MediaPlayerBuilder;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MoaiActivityTest {

    /** The messages logged under the tag, in order. */
    public static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** What the engine stand-in heard, in order. */
    public static List<String> engineCalls() {
        return logs(ShadowMoai.TAG);
    }

    private static LinearLayoutIMETrap layout(MoaiActivity activity) {
        // Assumes the trap layout is the content view's first child; any other view there throws
        // ClassCastException on this cast.
        return (LinearLayoutIMETrap) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The renderer of the activity's GLSurfaceView, whose callbacks a test calls as the GL thread. */
    public static GLSurfaceView.Renderer renderer(MoaiActivity activity) {
        // mRenderer is read by reflection because GLSurfaceView has no public getter for its
        // renderer.
        return ReflectionHelpers.getField(layout(activity).getChildAt(0), "mRenderer");
    }

    @Test
    public void startsTheGameAndRunsItsEntryScriptsOnTheFirstSurfaceOnly() {
        // Starting from a null instance, the non-null player asserted below can only come from
        // this activity's own setup.
        ReflectionHelpers.setStaticField(MediaPlayerBuilder.class, "instance", null);
        MoaiActivity activity = Robolectric.buildActivity(MoaiActivity.class).setup().get();

        // The lifecycle reached the engine and the players' registry.
        assertEquals(1, Moai.getExpansionVersion());
        assertNotNull(MediaPlayerBuilder.createMediaPlayer(null, null, 0));

        GLSurfaceView.Renderer renderer = renderer(activity);
        assertEquals(MoaiRenderer.class, renderer.getClass());
        // Only four engine calls are expected across both surfaces and frames. A second
        // onSurfaceCreated followed by a frame adds none of the scripts, the session start or the
        // running state again.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 360);
        renderer.onDrawFrame(null);
        renderer.onSurfaceCreated(null, null);
        renderer.onDrawFrame(null);

        assertEquals(List.of("runScript(../init.lua)", "runScript(main.lua)", "startSession(false)",
                "setApplicationState(APPLICATION_RUNNING)"), engineCalls());
    }

    @Test
    public void backWithTheKeyboardUpHidesItAndIsConsumedWhenTheGameTakesIt() {
        MoaiActivity activity = Robolectric.buildActivity(MoaiActivity.class).setup().get();
        LinearLayoutIMETrap layout = layout(activity);
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        keyboard.showSoftInput(layout, 0);
        ShadowMoai.setBackButtonTaken(true);
        // The game takes back, so the event is consumed (true) and the keyboard is hidden.
        assertTrue(layout.dispatchKeyEventPreIme(back));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        keyboard.showSoftInput(layout, 0);
        ShadowMoai.setBackButtonTaken(false);
        // The game leaves back, so the keyboard is hidden all the same, but the event passes on
        // (false).
        assertFalse(layout.dispatchKeyEventPreIme(back));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        // Each press with the keyboard up asked the engine exactly once, in order.
        assertEquals(List.of("backButtonPressed() -> true", "backButtonPressed() -> false"), engineCalls());
    }

    @Test
    public void otherKeysTheBackKeysReleaseAndBackWithoutTheKeyboardPassOnUntouched() {
        MoaiActivity activity = Robolectric.buildActivity(MoaiActivity.class).setup().get();
        LinearLayoutIMETrap layout = layout(activity);
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        ShadowMoai.setBackButtonTaken(true);

        // The game would take back here, yet none of these events reach it: back with no keyboard
        // shown, another key with it shown, and back's ACTION_UP.
        assertFalse(layout.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        keyboard.showSoftInput(layout, 0);
        assertFalse(layout.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(layout.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // None of the events above hid the keyboard.
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        assertEquals(List.of(), engineCalls());
    }
}
