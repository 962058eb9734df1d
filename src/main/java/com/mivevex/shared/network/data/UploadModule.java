package com.mivevex.shared.network.data;

import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.google.gson.reflect.TypeToken;

import app.download.ErrorResponse;

import java.util.HashMap;
import java.util.Map;

/** Module for uploading files. Provides data for file uploads. */
public class UploadModule
{
	private final API mAPI;
	private String mUploadURL;
	private String mUploadSignature;
	private String mUploadPolicy;

	public UploadModule(API api)
	{
		mAPI = api;
	}

	public static class UploadResponse extends ErrorResponse
	{
		private String mHash;
		private String mID;
		private String mName;
		private String mServer;

		public String getHash()
		{
			return mHash;
		}
		public String getID()
		{
			return mID;
		}
		public String getName()
		{
			return mName;
		}
		public String getServer()
		{
			return mServer;
		}

		@Override public String toString()
		{
			return "<" + super.toString() + ";id:" + mID + ";hash:" + mHash + ";name:" + mName + ";server:" + mServer + ">";
		}
	}

	/**
	 * Unchecked, so callers are not forced to catch it. Check readyForUploading first.
	 */
	public static class UploadNotReadyException extends RuntimeException
	{
		public UploadNotReadyException(String error)
		{
			super(error);
		}
	}

	/**
	 * Check if we are "ready for uploading", which is
	 * to say we have a set of tokens that we can use to
	 * validate our uploading.
	 *
	 * @return Whether we have the keys necessary.
	 */
	public boolean readyForUploading()
	{
		// All three values are read under the lock, so a concurrent setUploadInfo cannot yield a
		// mix of old and new values.
		final String uploadURL, signature, policy;

		synchronized (this)
		{
			uploadURL = mUploadURL;
			signature = mUploadSignature;
			policy = mUploadPolicy;
		}

		return uploadURL != null && signature != null && policy != null;
	}

	/**
	 * Set the given upload info in this instance.
	 * @param uploadURL The URL for POSTing to.
	 * @param signature The keyword "Signature" we need for uploading.
	 * @param policy The keyword "Policy" we need for uploading.
	 */
	public synchronized void setUploadInfo(String uploadURL, String signature, String policy)
	{
		// A null for any argument makes the module not ready, and uploadFile then throws
		// UploadNotReadyException.
		mUploadURL = uploadURL;
		mUploadSignature = signature;
		mUploadPolicy = policy;
	}

	/**
	 * Submit the file for uploading.
	 * @param fieldName Name of the multipart field holding the file.
	 * @param filename Full filename of the file.
	 * @param filemime Mimetype of the file we're uploading.
	 * @param fileData File contents in byte data.
	 * @return A GsonRequest, the response being an UploadResponse.
	 */
	public GsonRequest<UploadResponse> uploadFile(String fieldName,
												  String filename,
												  String filemime,
												  byte[] fileData)
	{
		final String uploadURL, signature, policy;
		synchronized (this)
		{
			uploadURL = mUploadURL;
			signature = mUploadSignature;
			policy = mUploadPolicy;
		}
		// The local copies are tested rather than the fields. The values sent below are therefore
		// exactly the ones that passed this check.
		if (uploadURL == null || signature == null || policy == null)
		{
			throw new UploadNotReadyException("No upload ServerInfo available for making uploads");
		}

		// Create a GsonRequest of UploadResponse
		GsonRequest<UploadResponse> upload_request = mAPI.newUploadRequest(uploadURL, TypeToken.get(UploadResponse.class));
		upload_request.setUseOAuth(true);
		// Multipart lets the file travel as a file field next to the Signature and Policy fields.
		UploadParams upload_params = upload_request.useMultipartParams();
		
		// we use the keys "Signature" and "Policy" to send our signature and policy data.
		upload_params.put("Signature", signature);
		upload_params.put("Policy", policy);
		
		upload_params.put(fieldName, filename, filemime, fileData);
		return upload_request;
	}

	/**
	 * Builds the request that turns an uploaded file into an image.
	 * @param baseId The base ID passed to the request.
	 * @param hires The response of the earlier upload.
	 * @return A request whose response is a MakeImageResponse.
	 */
	public GsonRequest<MakeImageResponse> makeImage(String baseId,
													UploadResponse hires)
	{
		GsonRequest<MakeImageResponse> make_request = mAPI.newApiRequest(baseId, TypeToken.get(MakeImageResponse.class));
		
		// Send the upload response along with the request
		Map<String, Object> params_map = new HashMap<String, Object>(1);
		params_map.put("upload_response", hires);
		make_request.usePostGsonParams(params_map);
		make_request.setUseOAuth(true);

		return make_request;
	}
}
