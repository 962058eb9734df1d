/*
 * Holds a card and a success flag; only the card has a getter.
 */
package com.mivevex.shared.checkout.data;

import app.download.ErrorResponse;

public class StoreCardResponse extends ErrorResponse {

	CreditCard card;
	boolean success;

	public CreditCard getCard() {
		return card;
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("success = " + success);
		// No separator follows the flag; a null card prints "null".
		buf.append(String.valueOf(card));

		return buf.toString();
	}
}
