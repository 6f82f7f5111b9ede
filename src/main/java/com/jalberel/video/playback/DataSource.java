/*
 * Bundles a file descriptor with the start offset and length taken from an asset descriptor; the
 * plain-descriptor constructor leaves both at -1.
 */
package com.jalberel.video.playback;

import android.content.res.AssetFileDescriptor;

import java.io.FileDescriptor;

final class DataSource 
{
 	public FileDescriptor fileDescriptor = null;
 	public long offset = -1;
 	public long length = -1;
 	
 	public DataSource(AssetFileDescriptor afd)
 	{
 		fileDescriptor = afd.getFileDescriptor();
 		offset = afd.getStartOffset();
 		length = afd.getLength();
 	}
 	
 	public DataSource(FileDescriptor fd)
 	{
 		fileDescriptor = fd;
 	}
}
