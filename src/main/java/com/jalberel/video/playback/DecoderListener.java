/*
 * Receives a decoder thread's first-buffer, marker-reached and end-of-track events.
 */
package com.jalberel.video.playback;

public interface DecoderListener {
	public void onFirstBufferReceived(DecoderThread decoder);
	public void onMarkerReached(DecoderThread decoder, double time);
	public void onEndOfTrack(DecoderThread decoder);
}
