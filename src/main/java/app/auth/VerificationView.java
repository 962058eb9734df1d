/*
 * A view for the verification screen that only binds to the presenter.
 */
package app.auth;

public interface VerificationView extends PresenterBoundView {
}
