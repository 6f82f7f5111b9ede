/*
 * Runs the whole host once inside the JVM, in the order a device would: the activity is fully
 * started, the renderer callbacks are invoked by hand as the GL thread would invoke them, and then
 * each wrapper gets one call. Nothing is asserted, so it passes unless a call throws, and its use
 * is in the printed log.
 */
package com.jalberel.example;

import android.opengl.GLSurfaceView;

import com.jalberel.mixpanel.MixPanelWrapper;
import com.jalberel.playhaven.PlayhavenWrapper;
import com.jalberel.video.playback.MediaPlayerBuilder;
import com.mirolia.moai.MoaiActivity;
import com.mirolia.moai.MoaiActivityTest;
import com.mixpanel.android.mpmetrics.MPConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example run of the README: starts MoaiActivity under Robolectric, then does the GL thread's
 * part (surface created and changed, a few frames) and the game's (a call into each wrapper), with
 * the logs on stdout. Run it with: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() {
        // Set before the activity is built, so the log lines written during onCreate and the
        // wrappers' setup are printed as well.
        ShadowLog.stream = System.out;
        MoaiActivity activity = Robolectric.buildActivity(MoaiActivity.class).setup().get();
        // Mixpanel reaches no host but this machine (nothing listens on port 9).
        MPConfig.getInstance(activity).setServerURL("http://127.0.0.1:9");

        // onSurfaceCreated comes first, as on the GL thread: it runs the start-up task once and
        // rebuilds the video surfaces, which onSurfaceChanged then sizes and each frame refreshes.
        GLSurfaceView.Renderer renderer = MoaiActivityTest.renderer(activity);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        for (int frame = 0; frame < 3; frame++) {
            renderer.onDrawFrame(null);
        }

        MixPanelWrapper.initMixPanel("development-token", "live-token");
        MixPanelWrapper.track("example_started", null);
        MixPanelWrapper.flush();

        PlayhavenWrapper.initPlayhaven("token", "secret");
        PlayhavenWrapper.showContent("main_menu", true);

        // The player has no separate audio track and plays once. Its state is printed right after
        // creation, with no frame drawn after it.
        System.out.println("Video intro.mp4: " + MediaPlayerBuilder.createMediaPlayer("intro.mp4", null, 1).getState());
    }
}
