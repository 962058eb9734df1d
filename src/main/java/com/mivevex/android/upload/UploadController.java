/*
 * Sends image bytes to the upload module and wraps the result in a Promise. The Bitmap and
 * file-path overloads each turn their input into a byte array on the calling thread and pass it to
 * the byte-array overload. That overload runs uploadBitmapSync on a background executor and
 * settles the returned Promise from there. processArtistMessagePhotoUpload takes the response of a
 * finished upload and asks the API client to process it, and isUploadReady reports whether the
 * upload module can send yet.
 */
package com.mivevex.android.upload;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.mivevex.android.upload.exception.UploadFailedException;
import com.mivevex.android.upload.model.BitmapUploadResponse;
import com.mivevex.android.upload.model.PhotoProcessResponse;
import com.mivevex.android.util.Promise;
import api.Apis;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.data.UploadModule;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;

public class UploadController implements BitmapUploader {

    public Promise<PhotoProcessResponse> processArtistMessagePhotoUpload(BitmapUploadResponse origUploadResponse) {
        final String subAPI = "/api/artistsub/3/";
        // substring(1) drops the leading slash, giving "api/artistsub/3/process_message_photo".
        String endpoint = subAPI.substring(1) + "process_message_photo";
        return Apis.getApiClient()
                .processUploadRequest(endpoint, origUploadResponse, true)
                .map(new Promise.Transformer<JSONObject, PhotoProcessResponse>() {
                    @Override
                    public PhotoProcessResponse transform(JSONObject data) {
                        return new PhotoProcessResponse(data);
                    }
                });
    }

    @Override
    public Promise<BitmapUploadResponse> uploadBitmap(@NonNull Bitmap data) {
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        // Compresses to JPEG at quality 70 on the calling thread, so a large bitmap costs that
        // thread time before the upload moves to the background.
        data.compress(Bitmap.CompressFormat.JPEG, 70, dataStream);
        return uploadBitmap(dataStream.toByteArray());
    }

    @Override
    public Promise<BitmapUploadResponse> uploadBitmap(@NonNull final byte[] data) {
        final Promise<BitmapUploadResponse> result = new Promise<>();

        // THREAD_POOL_EXECUTOR lets several uploads run at once instead of queuing on AsyncTask's
        // serial default executor; the Promise is returned before the upload finishes and settles
        // from the worker thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    result.resolve(uploadBitmapSync(data));

                } catch (IOException | HttpRequestException e) {
                    result.fail(e.getMessage(), e);

                } catch (InterruptedException e) {
                    BCLog.HTTP_LOG.warnException(e, "Upload interrupted.");
                    result.fail(e.getMessage(), e);

                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return result;
    }

    @Override
    @WorkerThread
    public BitmapUploadResponse uploadBitmapSync(@NonNull byte[] data)
            throws IOException, HttpRequestException, InterruptedException {
        // The form field, file name and image/jpeg type are fixed, whatever bytes are passed in.
        GsonRequest<UploadModule.UploadResponse> call = API.getInstance().getUploadModule()
                .uploadFile("file", "file.jpg", "image/jpeg", data);
        UploadModule.UploadResponse resp = call.call();
        return new BitmapUploadResponse(resp);
    }

    /**
     * Uploads go out only once server info has given the upload module its url, signature and
     * policy.
     */
    public boolean isUploadReady() {
        return API.getInstance().getUploadModule().readyForUploading();
    }

    @Override
    public Promise<BitmapUploadResponse> uploadBitmap(@NonNull String path) {
        Promise<BitmapUploadResponse> result;
        try {
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

            // The whole file is read into memory on the calling thread; a missing file throws
            // FileNotFoundException, which is an IOException and lands in the catch below.
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(path));
            try {
                IoUtils.copy(in, dataStream);
            } finally {
                dataStream.close();
                in.close();
            }

            result = uploadBitmap(dataStream.toByteArray());
        } catch (IOException err) {
            // Read errors come back as an already-failed Promise wrapping UploadFailedException
            // rather than as a thrown exception.
            result = new Promise<BitmapUploadResponse>()
                    .fail("could not upload the bitmap, IO exception during read and copy",
                            new UploadFailedException(err));
        }


        return result;
    }
}
