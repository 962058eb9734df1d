/*
 * Compresses a bitmap to JPEG, uploads it with a stored URL, signature and policy, and then has
 * the app's API process the upload as a fan photo or an artist message photo. The upload details
 * are read from settings at construction, and setUploadServerInfo replaces them and saves them
 * back to settings. uploadBitmap reads them through the getters, so it uses whatever was set last.
 * The process methods take the BitmapUploadResponse that uploadBitmap resolves with. Each public
 * operation returns a Promise that resolves with a response object wrapping the JSON reply, or
 * rejects with the API's message and throwable.
 */
package com.mivevex.android.controller;

import android.graphics.Bitmap;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.util.Promise;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/**
 * Upload controller
 */
public class UploadController {

    public static class BitmapUploadResponse {
        private final String mName;
        private final String mServer;
        private final String mId;
        private final String mHash;

        /**
         * optString yields an empty string rather than null for a missing key, so every getter
         * returns a non-null value.
         */
        public BitmapUploadResponse(JSONObject rawResponse) {
            mName = rawResponse.optString("name");
            mServer = rawResponse.optString("server");
            mId = rawResponse.optString("id");
            mHash = rawResponse.optString("hash");
        }

        public String getName() {
            return mName;
        }

        public String getServer() {
            return mServer;
        }

        public String getId() {
            return mId;
        }

        public String getHash() {
            return mHash;
        }
    }

    public static class PhotoProcessResponse {
        private final long mImageId;
        private final String mHash;

        public PhotoProcessResponse(JSONObject rawResponse) {
            // A missing image_id gives 0 and a missing image_hash gives an empty string.
            mImageId = rawResponse.optLong("image_id");
            mHash = rawResponse.optString("image_hash");
        }

        public long getImageId() {
            return mImageId;
        }

        public String getHash() {
            return mHash;
        }
    }

    //==============================================================================================
    // Private Member Variables
    //==============================================================================================

    private final PlayerApplication mApp;

    // Temp storage for upload request details
    private String mUrl;
    private String mSignature;
    private String mPolicy;

    //==============================================================================================
    // Constructor
    //==============================================================================================

    public UploadController(PlayerApplication app) {
        mApp = app;
        // Starts from whatever settings hold now, so an upload can run before setUploadServerInfo
        // is called in this instance.
        mUrl = mApp.settings().getUploadUrl();
        mSignature = mApp.settings().getUploadSignature();
        mPolicy = mApp.settings().getUploadPolicy();
    }

    //==============================================================================================
    // Public
    //==============================================================================================

    public void setUploadServerInfo(JSONObject uploadServerInfo) {
        mUrl = "https:" + uploadServerInfo.optString("url");
        // uploadServerInfo must contain a params object, because optJSONObject returns null when
        // it is absent and the next line dereferences the result.
        JSONObject params = uploadServerInfo.optJSONObject("params");
        mSignature = params.optString("Signature");
        mPolicy = params.optString("Policy");
        // Saved so that a later UploadController built from settings starts with these same
        // values.
        mApp.settings().setUploadDetails(mUrl, mSignature, mPolicy);
    }

    public String getUploadUrl() {
        return mUrl;
    }

    public String getUploadSignature() {
        return mSignature;
    }

    public String getUploadPolicy() {
        return mPolicy;
    }

    public Promise<PhotoProcessResponse> processFanPhotoUpload(UploadController.BitmapUploadResponse origUploadResponse) {
        final Promise<PhotoProcessResponse> result = new Promise<PhotoProcessResponse>();
        // Passes false as the boolean flag; the artist message variant differs only in its
        // endpoint and in passing true.
        mApp.api()
                .processUploadRequest("fan_photo_uploaded", origUploadResponse, false)
                .done(new Promise.DoneListener<JSONObject>() {
                    @Override
                    public void onPromiseDone(JSONObject data) {
                        result.resolve(new PhotoProcessResponse(data));
                    }
                })
                .error(new Promise.ErrorListener() {
                    @Override
                    public void onPromiseError(String message, Throwable err) {
                        // The API's message and throwable are forwarded unchanged to the caller's
                        // error listeners.
                        result.reject(message, err);
                    }

                });
        return result;
    }

    public Promise<PhotoProcessResponse> processArtistMessagePhotoUpload(UploadController.BitmapUploadResponse origUploadResponse) {
        final Promise<PhotoProcessResponse> result = new Promise<PhotoProcessResponse>();
        String artistSubAPI = "/api/artistsub/2/";
        // substring(1) drops the leading slash, giving "api/artistsub/2/process_message_photo".
        String endpoint = artistSubAPI.substring(1) + "process_message_photo";
        mApp.api()
                .processUploadRequest(endpoint, origUploadResponse, true)
                .done(new Promise.DoneListener<JSONObject>() {
                    @Override
                    public void onPromiseDone(JSONObject data) {
                        result.resolve(new UploadController.PhotoProcessResponse(data));
                    }
                })
                .error(new Promise.ErrorListener() {
                    @Override
                    public void onPromiseError(String message, Throwable err) {
                        result.reject(message, err);
                    }

                });
        return result;
    }

    public Promise<UploadController.BitmapUploadResponse> uploadBitmap(Bitmap data) {
        final Promise<UploadController.BitmapUploadResponse> result = new Promise<UploadController.BitmapUploadResponse>();
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        // Quality 70 on the 0 to 100 scale; the whole JPEG is held in memory and sent as one byte
        // array.
        data.compress(Bitmap.CompressFormat.JPEG, 70, dataStream);
        // Reads through the getters, so the upload uses the most recent server info from the
        // constructor or setUploadServerInfo.
        mApp.api().uploadFile(
                getUploadUrl(), getUploadSignature(), getUploadPolicy(), dataStream.toByteArray(),
                "file.jpg", "image/jpeg")
                .done(new Promise.DoneListener<JSONObject>() {
                    @Override
                    public void onPromiseDone(JSONObject data) {
                        result.resolve(new UploadController.BitmapUploadResponse(data));
                    }
                })
                .error(new Promise.ErrorListener() {
                    @Override
                    public void onPromiseError(String message, Throwable err) {
                        result.reject(message, err);
                    }

                });
        return result;
    }
}
