/*
 * Runs the wrapper on the real Mixpanel library against a local HTTP server that decodes each
 * posted batch and queues its events, so the tests check what was actually sent. setUp starts the
 * server on a free port, clears the wrapper's singleton so each test begins uninitialised, and
 * points the library's config at the server before the activity is created. The tests then drive
 * the activity lifecycle and the wrapper's calls, and read events back by name with a timeout.
 */
package com.jalberel.mixpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.mirolia.moai.MoaiActivity;
import com.mixpanel.android.mpmetrics.MPConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * MixPanelWrapper on the real Mixpanel library, pointed at a loopback collector.
 */
@RunWith(RobolectricTestRunner.class)
public class MixPanelWrapperTest {

    private HttpServer collector;
    /** The events the collector received, by their own names. */
    private final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
    private ActivityController<MoaiActivity> controller;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which is read back with getAddress when the
        // library is configured.
        collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        collector.createContext("/track", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                // Mixpanel posts its batch, a JSON array in base64, as the form field "data".
                JSONArray batch = new JSONArray(new String(
                        Base64.getDecoder().decode(Uri.parse("?" + body).getQueryParameter("data")), StandardCharsets.UTF_8));
                // A single post can carry several events, and each one is queued separately.
                for (int i = 0; i < batch.length(); i++) {
                    events.add(batch.getJSONObject(i));
                }
            } catch (Exception e) {
                // A body that doesn't decode makes the exchange fail and queues nothing from it,
                // so the test that expected those events times out in received.
                throw new IOException(e);
            }
            // The body "1" with status 200 is Mixpanel's success answer, so the library treats the
            // batch as delivered.
            byte[] answer = "1".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        collector.start();
        // Static state can outlive a single test, so the singleton is cleared; otherwise an
        // earlier test's instance and token would be used.
        ReflectionHelpers.setStaticField(MixPanelWrapper.class, "instance", null);
        controller = Robolectric.buildActivity(MoaiActivity.class);
        // The activity is only built here, not created, so the server URL is in place before
        // onCreate sets up the wrapper.
        MPConfig.getInstance(controller.get()).setServerURL("http://127.0.0.1:" + collector.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for exchanges still open.
        collector.stop(0);
    }

    /** The next event of that name that reached the collector. */
    private JSONObject received(String name) throws Exception {
        // Events with other names are taken off the queue and dropped while searching. Each poll
        // waits up to 10 s, so the assertion fails only when nothing arrives for that long.
        for (;;) {
            JSONObject event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no event " + name, event);
            if (event.getString("event").equals(name)) {
                // Only the properties object is returned, and the token sits inside it.
                return event.getJSONObject("properties");
            }
        }
    }

    @Test
    public void tracksWithTheLiveTokenAndFlushesWhenTheActivityStops() throws Exception {
        // setup runs create, start and resume, so the wrapper already has its activity when
        // initMixPanel is called.
        controller.setup();
        MixPanelWrapper.initMixPanel("development-token", "live-token");
        MixPanelWrapper.track("level_started", new JSONObject().put("level", 3));
        MixPanelWrapper.track("menu_opened", null);
        // There is no explicit flush here, because the test checks that stopping the activity
        // sends the queued events.
        controller.pause().stop();

        JSONObject withProperties = received("level_started");
        // Without the debuggable flag, the second token passed to initMixPanel is the one sent.
        assertEquals("live-token", withProperties.getString("token"));
        assertEquals(3, withProperties.getInt("level"));
        assertEquals("live-token", received("menu_opened").getString("token"));
    }

    @Test
    public void aDebuggableAppTracksWithTheDevelopmentToken() throws Exception {
        // The flag is set on the ApplicationInfo before the activity is created or the wrapper
        // initialised, so both see a debuggable app.
        controller.get().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        controller.setup();
        MixPanelWrapper.initMixPanel("development-token", "live-token");
        MixPanelWrapper.track("menu_opened", null);
        MixPanelWrapper.flush();
        assertEquals("development-token", received("menu_opened").getString("token"));
    }

    @Test
    public void superPropertiesRegisteredOnceDoNotOverwrite() throws Exception {
        controller.setup();
        MixPanelWrapper.initMixPanel("development-token", "live-token");
        // The first registration writes "store".
        MixPanelWrapper.registerSuperProperties(new JSONObject().put("store", "play"), false);
        // With true, the existing "store" is kept and only the new "cohort" is added, so the event
        // carries play and a.
        MixPanelWrapper.registerSuperProperties(new JSONObject().put("store", "other").put("cohort", "a"), true);
        MixPanelWrapper.track("menu_opened", null);
        MixPanelWrapper.flush();

        JSONObject properties = received("menu_opened");
        assertEquals("play", properties.getString("store"));
        assertEquals("a", properties.getString("cohort"));
    }

    @Test
    public void flushingBeforeOnCreateCreatesNoSingleton() {
        // No activity has been built in this test, so these calls must not create the singleton
        // lazily.
        MixPanelWrapper.flush();
        MixPanelWrapper.onStop();
        MixPanelWrapper.onDestroy();
        assertNull(ReflectionHelpers.getStaticField(MixPanelWrapper.class, "instance"));
    }
}
