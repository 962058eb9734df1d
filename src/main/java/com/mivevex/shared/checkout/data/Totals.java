/*
 * Serializable bundle of six Money amounts with getters and a toString; nothing here computes or
 * checks one amount from the others.
 */
package com.mivevex.shared.checkout.data;

import com.mivevex.shared.data.Money;

import java.io.Serializable;

public class Totals implements Serializable {

	private Money additionalContributionTotal;
	private Money shipping;
	private Money subTotal;
	private Money tax;
	private Money total;
	private Money totalEstimate;

	public Totals() {

	}

	public Money getAdditionalContributionTotal() {
		return additionalContributionTotal;
	}

	public Money getShipping() {
		return shipping;
	}

	public Money getSubTotal() {
		return subTotal;
	}

	public Money getTax() {
		return tax;
	}

	public Money getTotal() {
		return total;
	}

	public Money getTotalEstimate() {
		return totalEstimate;
	}

	@Override
	public String toString() {
		return "Totals{" +
				"subTotal=" + subTotal +
				", additionalContributionTotal=" + additionalContributionTotal +
				", tax=" + tax +
				", shipping=" + shipping +
				", total=" + total +
				", totalEstimate=" + totalEstimate +
				'}';
	}

	/**
	 * The parameter order is subTotal, additionalContributionTotal, tax, shipping, total,
	 * totalEstimate. This matches toString but not the field declarations, so positional calls
	 * must follow it.
	 */
	public Totals(Money subTotal, Money additionalContributionTotal, Money tax, Money shipping,
				  Money total, Money totalEstimate)
	{
		this.subTotal = subTotal;
		this.additionalContributionTotal = additionalContributionTotal;
		this.tax = tax;
		this.shipping = shipping;
		this.total = total;
		this.totalEstimate = totalEstimate;
	}
}
