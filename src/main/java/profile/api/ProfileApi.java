/*
 * Profile operations, each returning a Promise: saving edited bio fields, and turning an upload
 * response into a profile image or a custom banner image.
 */
package profile.api;

import com.mivevex.android.settings.model.EditableBio;
import com.mivevex.android.settings.model.MakeImageResponse;
import com.mivevex.android.upload.model.BitmapUploadResponse;
import com.mivevex.android.util.Promise;

public interface ProfileApi {
    Promise<Void> updateProfile(EditableBio bio);
    Promise<MakeImageResponse> makeProfileImage(BitmapUploadResponse response);
    Promise<MakeImageResponse> makeCustomBannerImage(BitmapUploadResponse response);
}
