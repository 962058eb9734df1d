/*
 * A view that lists artist accounts to choose from; logIn fills it with the accounts found for the
 * entered credentials.
 */
package app.auth;

import com.mivevex.android.auth.model.ArtistAccountOption;

import java.util.List;

public interface ArtistSelectionView extends PresenterBoundView {
    void showArtistOptions(List<ArtistAccountOption> accountOptions);
}
