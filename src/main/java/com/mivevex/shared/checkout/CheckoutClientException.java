/*
 * Turns checkout-client error messages into typed checkout exceptions. fromErrorMessage matches a
 * message exactly against a fixed set of "CheckoutClient::..." keys and returns a new instance of
 * the matching type from the checkout package, or null for any other text. mapToCheckoutError
 * wraps that lookup so a caller gets either the typed exception or the original throwable back.
 * isSecurityCodeMismatch then tests a mapped result for the card-security-code case.
 */
package com.mivevex.shared.checkout;

import checkout.AddressMismatchException;
import checkout.AmountNotAllowedException;
import checkout.CardDeclinedException;
import checkout.CardRejectedException;
import checkout.CurrencyNotAllowedException;
import checkout.GenericDeclinedException;
import checkout.GiftBalanceDisabledException;
import checkout.GiftBalanceUnusableException;
import checkout.InsufficientFundsException;
import checkout.InvalidCardNumberException;
import checkout.ItemNotShippableException;
import checkout.ItemOrderException;
import checkout.ItemPriceChangedException;
import checkout.ItemQuantityUnavailableException;
import checkout.ItemSoldOutException;
import checkout.ItemUnavailableException;
import checkout.OrderChangedException;
import checkout.OrderException;
import checkout.OrderPlacementException;
import checkout.PaymentAlreadyCompletedException;
import checkout.PaymentErrorException;
import checkout.SavedCardChangedException;
import checkout.SavedCardsUnavailableException;
import checkout.ShippingDetailsException;
import checkout.ShippingDetailsException2;
import checkout.SubscriberLoginException;
import checkout.TemporaryProblemException;
import checkout.UnexpectedProblemException;
import checkout.VerbalAuthRequiredException;
import checkout.ZipCodeRequiredException;

public class CheckoutClientException extends Exception {

    public CheckoutClientException() {
    }

    public CheckoutClientException(String message) {
        super(message);
    }

    /**
     * The match is exact and case-sensitive, so a message with a prefix or trailing detail falls
     * to default and yields null. A null message throws NullPointerException from the string
     * switch. Each call builds a fresh exception with no message or cause, so the source text and
     * stack trace are not carried over. Several keys map to broader types; for example,
     * CreditCardInvalidExpiryDateError gives GenericDeclinedException.
     */
    public static CheckoutClientException fromErrorMessage(String message) {
        switch (message) {
            case "CheckoutClient::CartValidationError":
                return new OrderChangedException();
            case "CheckoutClient::CreditCardCommunicationError":
                return new TemporaryProblemException();
            case "CheckoutClient::CreditCardError":
                return new OrderException();
            case "CheckoutClient::CreditCardAmbiguousError":
                return new PaymentErrorException();
            case "CheckoutClient::CreditCardCaptureError":
                return new PaymentAlreadyCompletedException();
            case "CheckoutClient::CreditCardDeclinedError":
                return new CardDeclinedException();
            case "CheckoutClient::CreditCardFailedAvsCheckError":
                return new AddressMismatchException();
            case "CheckoutClient::CreditCardInsufficientFundsError":
                return new InsufficientFundsException();
            case "CheckoutClient::CreditCardInvalidAmountError":
                return new AmountNotAllowedException();
            case "CheckoutClient::CreditCardInvalidCardNumberError":
                return new InvalidCardNumberException();
            case "CheckoutClient::CreditCardInvalidCurrencyCodeError":
                return new CurrencyNotAllowedException();
            case "CheckoutClient::CreditCardInvalidExpiryDateError":
                return new GenericDeclinedException();
            case "CheckoutClient::CreditCardInvalidSavedCardError":
                return new SavedCardChangedException();
            case "CheckoutClient::CreditCardReferralError":
                return new VerbalAuthRequiredException();
            case "CheckoutClient::CreditCardSecurityCodeMismatchError":
                return new CardRejectedException();
            case "CheckoutClient::CreditCardUnknownError":
                return new UnexpectedProblemException();
            case "CheckoutClient::GiftBalanceDisabledError":
                return new GiftBalanceDisabledException();
            case "CheckoutClient::GiftBalanceFrozenError":
                return new GiftBalanceUnusableException();
            case "CheckoutClient::InconsistentAddressError":
                return new ShippingDetailsException2();
            case "CheckoutClient::InvalidShippingRouteError":
                return new ItemNotShippableException();
            case "CheckoutClient::ItemChangedError":
                return new ItemOrderException();
            case "CheckoutClient::ItemNotAvailableError":
                return new ItemUnavailableException();
            case "CheckoutClient::MissingTokenError":
                return new OrderPlacementException();
            case "CheckoutClient::NoShippingDetailsError":
                return new ShippingDetailsException();
            case "CheckoutClient::NotASubscriberError":
                return new SubscriberLoginException();
            case "CheckoutClient::PostalCodeConfirmationError":
                return new ZipCodeRequiredException();
            case "CheckoutClient::PriceOutOfRangeError":
                return new ItemPriceChangedException();
            case "CheckoutClient::QuantityTooHighError":
                return new ItemQuantityUnavailableException();
            case "CheckoutClient::SoldOutError":
                return new ItemSoldOutException();
            case "CheckoutClient::CannotUseSavedCardError":
                return new SavedCardsUnavailableException();
            // Any unlisted message ends here, so every caller must handle null; mapToCheckoutError
            // does this by falling back to the original throwable.
            default:
                return null;
        }
    }

    /**
     * Only true for the type built from "CheckoutClient::CreditCardSecurityCodeMismatchError". A
     * raw throwable that still carries that message returns false, so pass it through
     * mapToCheckoutError first.
     */
    public static boolean isSecurityCodeMismatch(Throwable t) {
        return t instanceof CardRejectedException;
    }

    /**
     * There are three outcomes: a known message gives the new typed exception, an unknown one
     * gives t unchanged, and a null t or null message gives null. For example, a message of
     * "CheckoutClient::SoldOutError" returns an ItemSoldOutException, while "timeout" returns t
     * itself.
     */
    public static Throwable mapToCheckoutError(Throwable t) {
        if (t != null && t.getMessage() != null) {
            CheckoutClientException e = CheckoutClientException.fromErrorMessage(t.getMessage());
            if (e == null) {
                return t;
            } else {
                return e;
            }
        }
        // Reached when t or its message is null, so the result is null even when t itself was
        // non-null.
        return null;
    }
}
