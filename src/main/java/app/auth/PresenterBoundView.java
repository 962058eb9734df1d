/*
 * Lets each auth view receive the presenter that handles its input.
 */
package app.auth;

public interface PresenterBoundView {
    void attachPresenter(AuthPresenter presenter);
}
