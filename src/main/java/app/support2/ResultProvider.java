package app.support2;

import androidx.activity.result.ActivityResultLauncher;

import com.canhub.cropper.CropImageContractOptions;

/**
 * Supplies the launcher that opens the image cropper.
 */
public interface ResultProvider {
    ActivityResultLauncher<CropImageContractOptions> getResults();
}
