package com.mivevex.shared.network;

import android.support.annotation.NonNull;

import com.mivevex.artistapp.data.ServerInfo;
import com.google.gson.reflect.TypeToken;
import com.google.j2objc.annotations.ObjectiveCName;
import com.google.j2objc.annotations.Weak;

/**
 * Builds file upload requests using the upload URL, signature and policy from {@link ServerInfo},
 * and describes the response of a successful upload.
 */
public class UploadModule {
  /**
   * Under j2objc this is a weak reference, so the API must outlive this module.
   */
  @Weak
  private final API mAPI;

  public UploadModule(API api) {
    mAPI = api;
  }

  /**
   * Create a request instance for uploading a file.
   *
   * @param key        key for the field being uploaded.
   * @param fileName   original full file name being uploaded.
   * @param fileType   content type of the file being uploaded.
   * @param fileBytes  binary data to upload.
   * @return unexecuted network request
   */
  @NonNull
  @ObjectiveCName("uploadFileWithKey:filename:mimetype:bytes:")
  public GsonRequest<UploadResponse> uploadFile(String key,
                                                String fileName,
                                                String fileType,
                                                byte[] fileBytes) {
    // Upload URL, signature and policy all come from ServerInfo. Without it, this throws an
    // unchecked RuntimeException rather than UploadException, so the caller must ensure server
    // info has been loaded.
    ServerInfo info = ServerInfo.get();
    if (info == null) {
      throw new RuntimeException("No ServerInfo available for making uploads");
    }

    GsonRequest<UploadResponse> request =
        mAPI.makeGSONRequestWithURL(info.uploadURL, TypeToken.get(UploadResponse.class));
    request.setRequiresOAuth(true);

    // Signature and Policy always come from ServerInfo. Only the file field's name (key) is chosen
    // by the caller.
    HttpRequest.UploadParams params = request.sendFileParams();
    params.put("Signature", info.uploadSignature);
    params.put("Policy", info.uploadPolicy);
    params.put(key, fileName, fileType, fileBytes);

    return request;
  }

  /**
   * Results from executing an upload request.
   */
  public static class UploadResponse extends GsonRequest.GsonResponse {

    /**
     * Filled by Gson from the response body. Any field that is absent stays null.
     */
    private String mID;
    private String mHash;
    private String mName;
    private String mServer;

    public String getID() {
      return mID;
    }

    public String getHash() {
      return mHash;
    }

    public String getName() {
      return mName;
    }

    public String getServer() {
      return mServer;
    }

    @Override
    public String toString() {
      return "<" + super.toString() +
          ";id:" + mID + ";hash:" + mHash + ";name:" + mName + ";server:" + mServer +
          ">";
    }
  }
}
