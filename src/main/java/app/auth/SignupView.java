/*
 * The signup form the presenter drives. It shows account-type flags from email checks, progress,
 * the terms box, per-field or single errors, and the artist accounts found for the credentials.
 */
package app.auth;

import com.mivevex.android.auth.model.ArtistAccountOption;
import com.mivevex.shared.data.ValidationError;

import java.util.List;

public interface SignupView extends PresenterBoundView {

    /**
     * checkEmail passes true for isBandMember only when the email belongs to a band member who is
     * not a fan.
     */
    void setAccountTypeFlags(boolean isBandMember, boolean isLabel);
    void setBandMemberVisible(boolean visible);
    void setIsFan(boolean isFan);
    void resetForm();

    void setLoading(boolean loading);
    void setTermsChecked(boolean checked);

    void showError(String message, Throwable t);
    void showValidationErrors(List<ValidationError> errors);
    void clearErrors();

    void showSelectedAccount(ArtistAccountOption accountOption);
    void showArtistOptions(List<ArtistAccountOption> options);
}
