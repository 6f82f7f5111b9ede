/*
 * onCreate registers this activity with the engine, the keyboard, the analytics and ad wrappers
 * and the video builder, then builds the GL view inside the layout. Later lifecycle callbacks are
 * passed on to the video players, the GL view, analytics and the ad wrapper.
 */
package com.mirolia.moai;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.jalberel.host.remote_listener.MoaiRenderer;
import com.jalberel.mixpanel.MixPanelWrapper;
import com.jalberel.playhaven.PlayhavenWrapper;
import com.jalberel.video.playback.MediaPlayerBuilder;

/**
 * The launcher: a LinearLayoutIMETrap holding the game's GLSurfaceView (GLES 2, MoaiRenderer), and
 * the activity's lifecycle handed on to the engine and the wrappers.
 */
public class MoaiActivity extends Activity {

	private GLSurfaceView glView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each of these keeps the activity statically, so all of them are set before the game can
		// call into any of them.
		Moai.onCreate(this);
		MoaiKeyboard.onCreate(this);
		MixPanelWrapper.onCreate(this);
		PlayhavenWrapper.onCreate(this);
		MediaPlayerBuilder.initialize(this);

		glView = new GLSurfaceView(this);
		// The GLSurfaceView rule is that the client version must be set before setRenderer.
		glView.setEGLContextClientVersion(2);
		glView.setRenderer(new MoaiRenderer());

		LinearLayoutIMETrap layout = new LinearLayoutIMETrap(this);
		layout.setActivity(this);
		layout.addView(glView);
		setContentView(layout);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// On pause the players stop before the GL view does, and on resume the GL view comes back
		// before them, so the order mirrors itself.
		MediaPlayerBuilder.onPause();
		glView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		glView.onResume();
		MediaPlayerBuilder.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		MixPanelWrapper.onStop();
	}

	@Override
	protected void onDestroy() {
		// Players and analytics are released before super.onDestroy, while the activity is still
		// whole.
		MediaPlayerBuilder.onRelease();
		MixPanelWrapper.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of activities started for a result, such as the ad wrapper's full-screen
		// content, go on to the wrapper after the base class handles them.
		PlayhavenWrapper.onActivityResult(requestCode, resultCode, data);
	}
}
