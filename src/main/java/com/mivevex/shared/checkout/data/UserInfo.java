/*
 * Holds a payment preference, a stored card and a flag for whether the card should be verified,
 * each readable through a getter.
 */
package com.mivevex.shared.checkout.data;

public class UserInfo {

	private PaymentPreference paymentPreference;
	private CreditCard storedCard;
	private boolean verifyCard;

	public PaymentPreference getPaymentPreference() {
		return paymentPreference;
	}

	public CreditCard getStoredCard() {
		return storedCard;
	}

	public boolean shouldVerifyCard() {
		return verifyCard;
	}

	@Override
	public String toString() {
		return "UserInfo{" +
				"paymentPreference='" + paymentPreference + '\'' +
				", storedCard=" + storedCard +
				", verifyCard=" + verifyCard +
				'}';
	}
}
