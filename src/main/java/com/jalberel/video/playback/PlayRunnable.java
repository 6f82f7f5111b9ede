package com.jalberel.video.playback;

/**
 * Calls play(1.0) on the player each time it is run.
 */
final class PlayRunnable implements Runnable
{
    final MediaPlayer player;
	
	PlayRunnable(MediaPlayer player) 
	{
		this.player = player;
	}
	
	@Override
	public final void run()
	{
		player.play(1.0);
	}
}
