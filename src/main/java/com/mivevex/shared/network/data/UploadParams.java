package com.mivevex.shared.network.data;

/**
 * Params plus file fields, for multipart upload requests.
 */
public interface UploadParams extends Params
{
	/**
	 * Defines a field that is a file for multipart uploads.
	 */
	public void put(String key, String filename, String fileMime, byte[] file);
}
