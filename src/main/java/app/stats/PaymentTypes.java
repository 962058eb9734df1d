/*
 * Maps a checkout payment detail to a fixed stat label by testing its runtime class against three
 * detail types.
 */
package app.stats;

import com.mivevex.shared.checkout.data.CreditCardPaymentDetail;
import com.mivevex.shared.checkout.data.PayPalPaymentDetail;
import com.mivevex.shared.checkout.data.PaymentDetail;
import com.mivevex.shared.checkout.data.SavedCardPaymentDetail;

public class PaymentTypes {

    public static String paypal = "paypal";
    public static String newCard = "new_card";
    public static String savedCard = "saved_card";

    public static String getPaymentType(PaymentDetail paymentDetail) {
        if (paymentDetail instanceof PayPalPaymentDetail)
            return paypal;
        else if (paymentDetail instanceof CreditCardPaymentDetail)
            return newCard;
        else if (paymentDetail instanceof SavedCardPaymentDetail)
            return savedCard;
        // Reached for any other PaymentDetail subtype and for a null argument, since instanceof is
        // false for null.
        return null;
    }
}
