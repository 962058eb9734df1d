package com.mivevex.android.upload;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.mivevex.android.upload.model.BitmapUploadResponse;
import com.mivevex.android.util.Promise;
import com.mivevex.shared.network.exception.HttpRequestException;

import java.io.IOException;

/**
 * Asynchronous overloads return a Promise at once, while uploadBitmapSync blocks the calling
 * thread and must run off the main thread.
 */
public interface BitmapUploader {

    /**
     * Uploads a bitmap, compressing it first.
     * @param data The Bitmap to upload
     * @return A Promise that will resolve to a BitmapUploadReponse if successful
     */
    Promise<BitmapUploadResponse> uploadBitmap(@NonNull Bitmap data);

    /**
     * Uploads the bitmap stored in a file.
     * @param data The file path to read from
     * @return A Promise that will resolve to a BitmapUploadReponse if successful
     */
    Promise<BitmapUploadResponse> uploadBitmap(@NonNull String data);
    /**
     * Uploads already-encoded image bytes. The Bitmap overload compresses first, but this one
     * takes the bytes as they are.
     */
    Promise<BitmapUploadResponse> uploadBitmap(@NonNull byte[] data);

    /**
     * Uploads bitmap data to the server synchronously and gives you access to the JSON response.
     * @param data A byte array of image data.
     * @return A BitmapUploadResponse with the JSON info.
     */
    @WorkerThread
    BitmapUploadResponse uploadBitmapSync(@NonNull byte[] data) throws IOException, HttpRequestException, InterruptedException;
}
