package com.torvovia.videotomp3;

/**
 * Wraps ConverterBackendNative and relays its progress callbacks to an optional updatehandle set
 * by the UI.
 */
public class ConverterBackend implements ConverterBackendNative.progresshandler
{

	interface updatehandle
	{
		public void progress(float progress);
	}

	private ConverterBackendNative convnative = new ConverterBackendNative();

	private updatehandle updatehandleimpl;

	private boolean isConverting;

	public ConverterBackend()
	{
		convnative.setProgressHandler(this);
	}

	public void setUpdateHandler(updatehandle updatehandleimpl_)
	{
		updatehandleimpl = updatehandleimpl_;
	}

	/**
	 * 
	 * @param videofile to convert
	 * @param mp3file output file
	 * @param bitrate passed to the native converter
	 * @return result code of the native converter
	 */
	public synchronized int convert(String videofile, String mp3file, int bitrate)
	{
		// Clear any earlier abort first, or a previous doAbort would stop this conversion at once.
		convnative.setAbort(0);
		isConverting = true;
		int ret = convnative.convert(videofile, mp3file, bitrate);
		// isConverting is true only while the native convert call runs.
		isConverting = false;
		return ret;
	}

	/**
	 * sets the abort flag for the native conversion
	 */
	public void doAbort()
	{
		// Only raises the flag; convert clears it again on its next start, which waits for an
		// aborted conversion to return first.
		convnative.setAbort(1);
	}

	public boolean isAbortSet()
	{
		return convnative.isAbort() == 1;
	}

	public boolean isConvertingProgress()
	{
		return isConverting;
	}

	@Override
	public void updateprogress(float progress)
	{
		// Progress reported before a handler is set is dropped.
		if (updatehandleimpl != null)
			updatehandleimpl.progress(progress);
	}

}
