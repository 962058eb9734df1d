/*
 * Declares the calls to show or hide an artist account picker and label each of its options.
 */
package app.auth;

import com.mivevex.android.auth.model.ArtistAccountOption;

public interface ArtistAccountPicker {
    void show();
    void hide();
    CharSequence getOptionLabel(ArtistAccountOption accountOption);
}
