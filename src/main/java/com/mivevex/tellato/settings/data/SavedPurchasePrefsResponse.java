/*
 * Response filled by GSON that carries the saved default shipping address and stored card
 * alongside the error fields inherited from ErrorResponse; either getter returns null when its key
 * is absent.
 */
package com.mivevex.tellato.settings.data;

import com.mivevex.shared.checkout.data.CreditCard;
import com.mivevex.shared.checkout.data.ShippingAddress;

import app.download.ErrorResponse;

public class SavedPurchasePrefsResponse extends ErrorResponse {

	private ShippingAddress defaultShippingAddress;
	private CreditCard storedCard;

	@SuppressWarnings("unused")
	private SavedPurchasePrefsResponse() {
		// used by GSON
	}

	public ShippingAddress getDefaultShippingAddress() {
		return defaultShippingAddress;
	}

	public CreditCard getStoredCard() {
		return storedCard;
	}

}
