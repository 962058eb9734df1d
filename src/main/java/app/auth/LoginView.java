/*
 * The login form's controls the presenter drives: progress, errors, submit state, keyboard and
 * prompts.
 */
package app.auth;

public interface LoginView extends PresenterBoundView {
    void showAuthCodeRequired(boolean ignorePendingPrompt);
    void setLoading(boolean loading);
    void setSubmitEnabled(boolean submitEnabled);
    void setProgressVisible(boolean progressVisible);
    void showError(String message, Throwable cause);
    /**
     * The returned flag is what proceedAfterAuth passes on to navigation.
     */
    boolean setKeyboardVisible(boolean visible);
    void showPasswordPrompt();
}
