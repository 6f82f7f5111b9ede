/*
 * Tracks playback time from the wall clock. While running, time is the base plus the milliseconds
 * since play. A pause folds that span into the base, and a seek pauses and then replaces it.
 */
package com.jalberel.video.playback;

public final class ElapsedClock implements PlaybackClock
{
    private double mBaseTime = 0.0;
    private double mSystemClockBase = 0.0;
    private boolean mIsRunning = false;

	
	@Override
	public final void requestSeek(double timeMs)
	{
		pause();
		mBaseTime = timeMs;
	}
	
	@Override
	public final void play() 
	{
		if(!mIsRunning)
		{
			mSystemClockBase = System.currentTimeMillis();
			mIsRunning = true;
		}		
	}
	
	@Override
	public final void pause() 
	{
		if(mIsRunning)
		{
			// For example, base 1000 with play at 5000 and pause at 5300 gives a new base of 1300.
			mBaseTime = (System.currentTimeMillis() - mSystemClockBase) + mBaseTime;
			mSystemClockBase = 0;
			mIsRunning = false;
		}
	}

	@Override
    public final double getTimeMs()
    {
        if(mIsRunning)
            return (System.currentTimeMillis() - mSystemClockBase) + mBaseTime;
        else
            return 0.0 + mBaseTime;
    }

    @Override
    public final int getRate()
    {
        return mIsRunning ? 1 : 0;
    }
}
