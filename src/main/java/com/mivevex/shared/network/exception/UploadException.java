/*
 * Upload failures whose user-facing text comes from the platform localizer. Two subclasses carry
 * the numbers that text needs: image width and height against their minimums, and file size
 * against its maximum.
 */
package com.mivevex.shared.network.exception;

import com.mivevex.shared.platform.Platform;

/** Class for managing exceptions related to uploading. */
@SuppressWarnings("serial")
public class UploadException extends Exception
{
	@Override
	public String getLocalizedMessage()
	{
		// Passes the exception itself, so the localizer has the subclass fields.
		return Platform.getLocalizer().formatError(this);
	}

	/**
	 * No constructor sets these public fields, so the thrower must assign them; otherwise they
	 * stay 0.
	 */
	public static class ImageDimensionsTooSmall extends UploadException
	{
		public int width;
		public int height;
		public int minWidth;
		public int minHeight;

		public int getMinHeight() { return minHeight; }
		public int getMinWidth() { return minWidth; }
		public int getHeight() { return height; }
		public int getWidth() { return width; }
	}

	public static class FileTooBig extends UploadException
	{
		public final int size;
		public final int maxSize;

		public FileTooBig(int size, int maxSize)
		{
			this.size = size;
			this.maxSize = maxSize;
		}

		public int getMaxSize() { return maxSize; }
		public int getSize() { return size; }
	}

}
