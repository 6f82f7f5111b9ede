/*
 * Checks the ad wrapper through the engine calls and log lines it produces, which are read back
 * through MoaiActivityTest helpers. One test follows content from preload, to a full-screen
 * activity started for a result, to its dismissal with the back button, to the result handed back
 * through the host activity. The others cover initialisation needing an activity, opt-out before
 * and after initialisation, and a preload before initialisation.
 */
package com.jalberel.playhaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.mirolia.moai.MoaiActivity;
import com.mirolia.moai.MoaiActivityTest;
import com.playhaven.android.view.FullScreen;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

/**
 * PlayhavenWrapper on the ad SDK stand-in, the engine stand-in hearing each outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayhavenWrapperTest {

    @Test
    public void preloadsShowsAndDismissesContentForTheGame() {
        MoaiActivity activity = Robolectric.buildActivity(MoaiActivity.class).setup().get();
        PlayhavenWrapper.initPlayhaven("token", "secret");
        // With true the content is only preloaded: the game hears it loaded, but no activity is
        // started.
        PlayhavenWrapper.showContent("main_menu", true);
        assertEquals(List.of("onContentLoaded(main_menu)"), MoaiActivityTest.engineCalls());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // With false the content is shown, which starts the full-screen activity for a result and
        // also reports the load, as the last list shows.
        PlayhavenWrapper.showContent("more_games", false);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4294062, started.requestCode);
        assertEquals(FullScreen.class.getName(), started.intent.getComponent().getClassName());

        // The content activity is built from the very intent that was started, so it gets whatever
        // the wrapper put into that intent.
        Activity content = Robolectric.buildActivity(FullScreen.class, started.intent).setup().get();
        content.onBackPressed();
        assertTrue(content.isFinishing());
        // The result goes to the host activity, whose onActivityResult passes it to the wrapper;
        // this is how the game hears of the dismissal and its reason.
        shadowOf(activity).receiveResult(started.intent, shadowOf(content).getResultCode(), shadowOf(content).getResultIntent());
        assertEquals(List.of("onContentLoaded(main_menu)", "onContentLoaded(more_games)",
                "onContentDismissed(more_games, BackButton)"),
                MoaiActivityTest.engineCalls());
    }

    @Test
    public void initialisesOnlyWithAnActivity() {
        // With the singleton cleared there is no activity, so initialisation logs the failure and
        // opens no session.
        ReflectionHelpers.setStaticField(PlayhavenWrapper.class, "instance", null);
        PlayhavenWrapper.initPlayhaven("token", "secret");
        assertEquals(List.of("Init Playhaven...", "Failed! Missing context!"), MoaiActivityTest.logs("[PlayHavenWrapper - JAVA]"));
        assertTrue(MoaiActivityTest.logs("PlayHaven").isEmpty());

        // Once an activity has been created, the same call opens a session.
        Robolectric.buildActivity(MoaiActivity.class).setup();
        PlayhavenWrapper.initPlayhaven("token", "secret");
        assertEquals(List.of("Session opened, opt-out false"), MoaiActivityTest.logs("PlayHaven"));
    }

    @Test
    public void optOutRoundTripsOnceConfiguredAndIsReportedWhenRefused() {
        Robolectric.buildActivity(MoaiActivity.class).setup();
        // Before initialisation the request has no effect: false is asked for but true is read
        // back.
        PlayhavenWrapper.setOptOutStatus(false);
        assertTrue(PlayhavenWrapper.getOptOutStatus());

        PlayhavenWrapper.initPlayhaven("token", "secret");
        // After initialisation, both values come back as they were set.
        PlayhavenWrapper.setOptOutStatus(true);
        assertTrue(PlayhavenWrapper.getOptOutStatus());
        PlayhavenWrapper.setOptOutStatus(false);
        assertFalse(PlayhavenWrapper.getOptOutStatus());
    }

    @Test
    public void aPreloadBeforeConfigurationFails() {
        Robolectric.buildActivity(MoaiActivity.class).setup();
        // Without initPlayhaven, a preload makes the game hear of a failure rather than of
        // nothing.
        PlayhavenWrapper.showContent("main_menu", true);
        assertEquals(List.of("onContentFailed(main_menu)"), MoaiActivityTest.engineCalls());
    }
}
