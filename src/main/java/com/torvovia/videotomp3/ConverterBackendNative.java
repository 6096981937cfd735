/*
 * Loads the native libraries once, when the class is first initialised, and exposes the native
 * convert call. UpdateProgress forwards a progress value to the registered handler, if one is set.
 * The abort flag is a plain int, written by setAbort and read by isAbort.
 */
package com.torvovia.videotomp3;

public class ConverterBackendNative {
	private progresshandler progresshandle;
	private int aborting = 0;

	static
	{
		System.loadLibrary("mp3lame");
		System.loadLibrary("ffmpeg");
		System.loadLibrary("converter");
	}


	ConverterBackendNative()
	{

	}

	public void UpdateProgress(float progress)
	{
		if (progresshandle != null)
			progresshandle.updateprogress(progress);
	}

	public void setAbort(int value)
	{
		this.aborting = value;
	}

	public void setProgressHandler(progresshandler hand)
	{
		progresshandle = hand;
	}

	public int isAbort()
	{
		return aborting;
	}

	public native int convert(String videofile, String mp3file, int bitrate);

	interface progresshandler
	{
		public void updateprogress(float progress);
	}

}
