/*
 * The states a decoder thread moves through, from preparing to release or error.
 */
package com.jalberel.video.playback;

public enum DecoderState
{
	UNKNOWN,
	PREPARING,
	ENDOFTRACK,
	BUFFERING,
	BUFFERED,
	USERPAUSED,
	PLAYING,
	NEEDSFLUSH,
	SEEKING,
	TO_RELEASE,
	SHOW_FRAME,
	ERROR
}
