/*
 * Callbacks a security-code check reports: verified, or cancelled.
 */
package app.checkout;

public interface CvvListener {
    void onVerified();
    void onCancel();
}
