/*
 * Order failure whose message asks the user to recheck the entered details.
 */
package checkout;

/**
 * Exception indicating an unexpected problem.
 */
public class UnexpectedProblemException extends OrderException {
    @Override
    public String getLocalizedMessage() {
        return "We encountered an unexpected problem. Please make sure the details you entered are correct.";
    }
}
