/*
 * Keeps one process-wide registry that creates MediaPlayers with the Context from initialize and
 * passes lifecycle events on to them. Until initialize runs, createMediaPlayer returns null and
 * the lifecycle methods do nothing. Players are held by weak references, so the registry does not
 * keep them alive and collected ones are skipped. onPause saves each player's rate and pauses it,
 * onResume plays it at the saved rate, and onRelease releases its decoders.
 */
package com.jalberel.video.playback;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class MediaPlayerBuilder {
	private static MediaPlayerBuilder instance = null;
	
	private Context 	context;
	private ArrayList<WeakReference<MediaPlayer>> 	players;
	
	public static MediaPlayer createMediaPlayer(String videoFilename, String audioFilename, int loops) {
		if(instance == null) {
			return null;
		}
		MediaPlayer player = new MediaPlayer(instance.context, videoFilename, audioFilename, loops);
		instance.players.add(new WeakReference<>(player));
		return player;
	}
	
	public static void initialize(Context context) {
		// Calling this again replaces the registry, so players created earlier stop receiving
		// lifecycle calls.
		instance = new MediaPlayerBuilder(context);
	}
	
	public static void onPause() {
		if(instance == null) {
			return;
		}
		
		Iterator<WeakReference<MediaPlayer>> iterator = instance.players.iterator();
		while(iterator.hasNext()) {
			WeakReference<MediaPlayer> weakReference = iterator.next();
			MediaPlayer player = weakReference.get();
			if(player != null) {
				player.save();
			}
		}
	}
	
	public static void onRelease() {
		if(instance == null) {
			return;
		}
		
		Iterator<WeakReference<MediaPlayer>> iterator = instance.players.iterator();
		while(iterator.hasNext()) {
			WeakReference<MediaPlayer> weakReference = iterator.next();
			MediaPlayer player = weakReference.get();
			if(player != null) {
				player.release();
			}
		}		
	}
	
	public static void onResume() {
		if(instance == null) {
			return;
		}
		
		Iterator<WeakReference<MediaPlayer>> iterator = instance.players.iterator();
		while(iterator.hasNext()) {
			WeakReference<MediaPlayer> weakReference = iterator.next();
			MediaPlayer player = weakReference.get();
			if(player != null) {
				player.restore();
			}
		}
	}

	private MediaPlayerBuilder(Context context) {
		this.context = context;
		players = new ArrayList<>();
	}
}
