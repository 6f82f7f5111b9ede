package com.jalberel.video.playback;

/**
 * Calls play(1.0) on p each time it is run.
 */
final class PlayRunnable implements Runnable
{
    final MediaPlayer p;
	
	PlayRunnable(MediaPlayer mediaplayer) 
	{
		p = mediaplayer;
	}
	
	@Override
	public final void run()
	{
		p.play(1.0);
	}
}
