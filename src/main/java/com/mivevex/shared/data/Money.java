package com.mivevex.shared.data;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An amount of money in hundredths of a currency unit, with formatting, parsing,
 * comparing and converting between currencies.
 */
public final class Money implements Comparable<Money>, Serializable  {

    /**
     * Each cache builds formatters lazily, one per currency, using the default locale at the time
     * of first use. A later locale change does not affect formatters already cached.
     */
    private static ConcurrentHashMap<Currency, NumberFormat> sFormatters = new ConcurrentHashMap<Currency, NumberFormat>(4);

    /** Short formatters only differ in that they don't display cents unless necessary. */
    private static ConcurrentHashMap<Currency, NumberFormat> sShortFormatters = new ConcurrentHashMap<Currency, NumberFormat>(4);

    /** Numeric formatters don't display a currency symbol. */
    private static ConcurrentHashMap<Currency, NumberFormat> sNumericFormatters = new ConcurrentHashMap<Currency, NumberFormat>(4);

    /** Short and numeric. Used by {@link #formatNumeric(long, Currency)} when no cents are needed. */
    private static ConcurrentHashMap<Currency, NumberFormat> sNumericShortFormatters = new ConcurrentHashMap<Currency, NumberFormat>(4);

    ///// OBJECT STATE
    public final long amount;
    public final Currency currency;

    /**
     * Private, so it is reachable only by reflection. It gives zero USD.
     */
    private Money() {
        amount = 0;
        currency = Currency.getInstance("USD");
    }

    ///// STATIC UTILITY METHODS

	/**
	 * @param amount Amount where 100 = $1.00.
	 * @return A string containing the specified amount with a currency symbol and group separators.
	 */
	public static String format(long amount, Currency currency) {
        NumberFormat formatter = getFormatter(currency);
        // Divides by 100 whatever the currency's own fraction digits, so 1999 is treated as 19.99
        // units.
        return formatter.format((double) amount / 100.0);
    }

	/**
	 * @param amount Amount where 100 = $1.00.
	 * @return The amount without a currency symbol, with cents only when needed.
	 */
	public static String formatNumeric(long amount, Currency currency) {
		// With two-digit currencies in a US-style locale, 1500 gives "15" and 1550 gives "15.50".
		if (currency.getDefaultFractionDigits() == 0 || amount % 100 == 0) {
			// Short formatter does not show fraction digits.
			return getNumericShortFormatter(currency).format((double) amount / 100.0);
		} else {
			return getNumericFormatter(currency).format((double) amount / 100.0);
		}
    }

	public static String formatShort(long amount, Currency currency) {
		if (currency.getDefaultFractionDigits() == 0 || amount % 100 == 0) {
			return getShortFormatter(currency).format((double) amount / 100.0);
		} else {
			return getFormatter(currency).format((double) amount / 100.0);
		}
    }

    private static NumberFormat getFormatter(Currency currency) {
        NumberFormat formatter = sFormatters.get(currency);
        if (formatter == null) {
            formatter = NumberFormat.getCurrencyInstance();
            formatter.setCurrency(currency);
            // Zero-digit currencies get no forced fraction digits.
            if (currency.getDefaultFractionDigits() == 0) {
                formatter.setMinimumFractionDigits(0);
            }
            sFormatters.put(currency, formatter);
        }
        return (NumberFormat) formatter.clone();
    }

    private static NumberFormat getNumericFormatter(Currency currency) {
        NumberFormat numberFormatter = sNumericFormatters.get(currency);
        if (numberFormatter == null) {
            numberFormatter = NumberFormat.getNumberInstance();
            int digits = currency.getDefaultFractionDigits();
            if (digits == 0) {
                // Integer-only parsing means parse reads "17.5" as 17 for zero-digit currencies.
                numberFormatter.setParseIntegerOnly(true);
                numberFormatter.setMinimumFractionDigits(0);
            } else {
                numberFormatter.setMaximumFractionDigits(digits);
                numberFormatter.setMinimumFractionDigits(digits);
            }
            sNumericFormatters.put(currency, numberFormatter);
        }
        return (NumberFormat) numberFormatter.clone();
    }

    private static NumberFormat getNumericShortFormatter(Currency currency) {
        NumberFormat formatter = sNumericShortFormatters.get(currency);
        if (formatter == null) {
            formatter = NumberFormat.getNumberInstance();
            int digits = currency.getDefaultFractionDigits();
            if (digits == 0) {
                formatter.setParseIntegerOnly(true);
            } else {
                formatter.setMaximumFractionDigits(digits);
                formatter.setMinimumFractionDigits(0);
            }
            sNumericShortFormatters.put(currency, formatter);
        }
        return (NumberFormat) formatter.clone();
    }

    private static NumberFormat getShortFormatter(Currency currency) {
        NumberFormat formatter = sShortFormatters.get(currency);
        if (formatter == null) {
            formatter = NumberFormat.getCurrencyInstance();
            formatter.setCurrency(currency);
            formatter.setMinimumFractionDigits(0);
            sShortFormatters.put(currency, formatter);
        }
        return (NumberFormat) formatter.clone();
    }

	/**
	 * @param rawValue A numeric amount without currency symbol, like "17,530.52".
	 * @return An instance representing the specified amount, or null if rawValue can't be parsed.
	 */
	public static Money parse(String rawValue, Currency currency) {
        // Uses the default locale's group and decimal separators. NumberFormat.parse reads a
        // leading number and ignores any trailing text.
        NumberFormat formatter = getNumericFormatter(currency);
        try {
            // The double passes through the rounding constructor, so 17530.52 becomes 1753052.
            return new Money(formatter.parse(rawValue).doubleValue(), currency);
        } catch (ParseException pex) {
            return null;
        }
    }

    ///// CONVENIENCE METHODS

    /**
     * Sums two monetary amounts in the same currency. Does not modify either instance.
     * @throws RuntimeException If the amounts are of different currencies.
     */
    public Money add(Money b) {
        // Both amounts must share a currency, and the result keeps that currency.
        if (!currency.equals(b.currency)) {
            throw new RuntimeException("Cannot add moneys of different currencies!");
        }
        return new Money(b.getAmount() + amount, b.currency);
    }

    /**
     * Converts to another currency by multiplying the amount by rate, truncating the result.
     * Does not modify this instance.
     *
     * @param rate How much of the other currency one unit of this currency is worth.
     */
    public Money convertToCurrency(Currency other, double rate) {
        // Truncates toward zero, and the amount stays in hundredths: 1000 at rate 0.8333 gives
        // 833.
        return new Money((long) (amount * rate), other);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Money) {
            Money that = (Money) o;
            // Equal amounts in different currencies are not equal.
            return  this.currency.equals(that.currency) && this.amount == that.amount;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return 31 * currency.hashCode() + (int) (amount ^ (amount >>> 32));
    }

    public double floatingAmount() {
        return (double) amount / 100;
    }

	/**
	 * Gets the amount where 100 = $1.00.
	 */
	public long getAmount() {
        return amount;
    }

	/**
	 * Gets the currency of the amount.
	 */
	public Currency getCurrency() {
        return currency;
    }

    /**
     * Formats the amount without a currency symbol, showing cents only when needed.
     */
    public String toNumericString() {
        return formatNumeric(amount, currency);
    }

    /**
     * Formats the amount with a currency symbol.  This format will attempt to show no cents
     * in the event that cents are not needed.
     */
    public String toShortString() {
        return formatShort(amount, currency);
    }

    /**
     * Formats the amount with a currency symbol.
     *
     * Sample output: "$15.00" in case USD is the selected currency code.
     */
    @Override
    public String toString() {
        return format(amount, currency);
    }

    @Override
    public int compareTo(Money another) {
        // Ordering across currencies throws, so sorting a list with mixed currencies throws.
        if (!this.currency.equals(another.currency)) {
            throw new RuntimeException("Cannot compare Money with different currencies");
        }

        if (this.amount < another.amount) {
            return -1;
        } else if (this.amount == another.amount) {
            return 0;
        } else {
            return 1;
        }
    }

    ///// CONSTRUCTORS

    public Money(double value, Currency currency) {
        // Rounds to the nearest hundredth, with half rounding up: 0.125 gives 13.
        this(Math.round(value * 100), currency);
    }
    public Money(double value, String currencyCode) {
        this(Math.round(value * 100), currencyCode);
    }
    public Money(long amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;
    }
    /**
     * Currency.getInstance throws for a code it does not know.
     */
    public Money(long amount, String currencyCode) {
        this(amount, Currency.getInstance(currencyCode));
    }
}
