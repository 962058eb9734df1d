/*
 * Keeps exactly one child view at a time (the checkout button, the nypZero button, the price
 * validation text or the merch-no-option text), chosen by an integer state passed to setState.
 * Moving to the inactive state slides the container down by its own height. Moving from inactive
 * to any other state slides it back up. Other state changes run on a later pass of the UI message
 * queue, or after 500 ms for a price mismatch, and the requestedState field lets each queued
 * change drop itself once a newer state has been asked for. updatePriceValidation only prepares
 * the validation text, which is shown once the price-mismatch state is applied.
 */
package com.mivevex.android.purchasing.widget;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.purchasing.model.PurchaseInfo;
import com.mivevex.tellato.purchasing.data.Discount;

import app.resources.StyleableIds;
import app.support2.CurrencyFormatter;
import app.text2.AnimationEndListener;

public class CheckoutButtonContainer extends FrameLayout {
	/**
	 * The integer read from the layout attribute goes straight to setState, so attribute values in
	 * XML must match these constants.
	 */
	private static final int STATE_INACTIVE = 0;
	private static final int STATE_CHECKOUT = 1;
	private static final int STATE_NYP_ZERO = 2;
	private static final int STATE_PRICE_MISMATCH = 3;
	private static final int STATE_MERCH_NO_OPTION = 4;

	/**
	 * Starts as CHECKOUT because initViews adds checkoutButton before any setState call, so a
	 * first request for CHECKOUT returns early with nothing to change.
	 */
	private int currentState = STATE_CHECKOUT;
	/**
	 * The last state passed to setState; queued runnables compare against it and skip themselves
	 * if a later call replaced it.
	 */
	private int requestedState;
	private PurchaseInfo purchaseInfo;
	private Discount.DiscountedResult discountedResult;

	private Button checkoutButton;
	private Button nypZeroButton;
	private TextView validationText;
	private TextView merchNoOptionText;

	private ViewPropertyAnimator animator;
	/**
	 * Clears the animator field when the hide animation ends, so the next show or hide has nothing
	 * to cancel.
	 */
	private AnimationEndListener animatorListener = new AnimationEndListener() {
		@Override public void onAnimationEnd(Animator animator) {
			CheckoutButtonContainer.this.animator = null;
		}
	};

	// set once the views are inflated; until then hiding is applied without animation
	private boolean initialized = false;

	public CheckoutButtonContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(attrs, 0, 0);
	}

	/**
	 * Before initViews finishes, the view has not been laid out and getHeight would be 0, so it is
	 * pushed off-screen by a fixed 1000 px instead of being animated.
	 */
	private void hideAnimated() {
		if(isInEditMode()) {
			setVisibility(GONE);
		}
		else {
			if(!initialized) {
				setTranslationY(1000f);
				return;
			}

			// Posted so that getHeight is read on a later pass, after pending layout; any running
			// animation is cancelled first so two translations do not compete.
			post(new Runnable() {
				@Override public void run() {
					if(animator != null) {
						animator.cancel();
					}
					animator = animate();

					int height = getHeight();
					animator.translationY(height).setDuration(300L).setListener(animatorListener).start();

				}
			});
		}
	}

	/**
	 * Animating to translationY 0 also undoes the fixed 1000 px offset applied before
	 * initialization.
	 */
	private void showAnimated() {
		if(isInEditMode()) {
			setVisibility(VISIBLE);
		}
		else {
			post(new Runnable() {
				@Override public void run() {
					if(animator != null) {
						animator.cancel();
					}
					animator = animate();

					animate().translationY(0f).setDuration(300L).start();
				}
			});
		}
	}

	private void initViews(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		// All four children are inflated once and reused; setState only swaps which one is
		// attached.
		checkoutButton = (Button) View.inflate(getContext(), R.layout.purchase_flow_checkout_container_checkout, null);
		validationText = (TextView) View.inflate(getContext(), R.layout.purchase_flow_checkout_container_validation, null);
		merchNoOptionText = (TextView) View.inflate(getContext(), R.layout.purchase_flow_checkout_container_merch_no_option, null);
		nypZeroButton = (Button) View.inflate(getContext(), R.layout.purchase_flow_checkout_container_nypzero, null);

		addView(checkoutButton);

		// get styleable attributes from XML
		if(attrs != null) {
			// Applying the XML state here runs while initialized is still false, so an inactive
			// start state moves the view off-screen at once instead of animating.
			TypedArray att = getContext().obtainStyledAttributes(attrs, StyleableIds.CHECKOUT_BUTTON_CONTAINER, defStyleAttr, defStyleRes);
			int state = att.getInt(0, STATE_CHECKOUT);
			setState(state);
			att.recycle();
		}

		initialized = true;
	}

	public void updatePriceValidation(PurchaseInfo purchaseInfo, String defaultCurrency, Discount.DiscountedResult discountedResult) {
		// Compares by identity: passing the same PurchaseInfo object again keeps the old text,
		// even if the currency or discount argument differs.
		if(this.purchaseInfo == purchaseInfo) {
			return;
		}

		this.purchaseInfo = purchaseInfo;
		this.discountedResult = discountedResult;

		// Picks the price to show. With price 9 and a discount whose final price is 6, the text
		// uses 6. If the result is 0, the minimum price for the purchase type in the default
		// currency is used instead.
		double purchasePrice = purchaseInfo.getPrice();
		if(discountedResult != null) {
			purchasePrice = discountedResult.getFinalPrice();
		}

		if(purchasePrice == 0) {
			purchasePrice = CurrencyFormatter.getMinPriceForType(purchaseInfo, defaultCurrency);
		}

		CharSequence priceString = CurrencyFormatter.formatFlexiblePrice(purchaseInfo.getCurrency(), purchasePrice);
		validationText.setText(getResources().getString(R.string.purchase_flow_price_validation_error, priceString));
	}

	public void setOnCheckoutClicked(OnClickListener listener) {
		checkoutButton.setOnClickListener(listener);
	}

	public void setOnNYPZeroClicked(OnClickListener listener) {
		nypZeroButton.setOnClickListener(listener);
	}

	public void setState(final int state) {
		requestedState = state;

		if(currentState == state) {
			return;
		}

		// if becoming inactive, animate down before futher switching states
		if(state == STATE_INACTIVE) {
			// currentState becomes INACTIVE at once, not after the animation, so a following
			// request sees INACTIVE and calls showAnimated. The current child stays attached while
			// hidden.
			hideAnimated();
			currentState = STATE_INACTIVE;
			return;
		}

		// show the price validation error only after a short delay
		if(state == STATE_PRICE_MISMATCH) {
			// If setState(STATE_CHECKOUT) is called 200 ms after a mismatch request,
			// requestedState no longer equals STATE_PRICE_MISMATCH when this runs, so the error
			// text is never shown.
			postDelayed(new Runnable() {
				@Override public void run() {
					// check to see if we've been in the other state since we scheduled this
					if(requestedState != STATE_PRICE_MISMATCH) {
						return;
					}

					removeAllViews();
					addView(validationText);
					if(currentState == STATE_INACTIVE) {
						showAnimated();
					}
					currentState = STATE_PRICE_MISMATCH;
				}
			}, 500L);
			return;
		}

		// Captures the final state parameter; a second setState before this runs changes
		// requestedState and turns this runnable into a no-op.
		post(new Runnable() {
			@Override public void run() {
				// check to see if another state was requested since we scheduled this
				if(requestedState != state) {
					return;
				}

				removeAllViews();
				if(state == STATE_CHECKOUT) {
					addView(checkoutButton);
				}
				else if(state == STATE_NYP_ZERO) {
					addView(nypZeroButton);
				}
				else if(state == STATE_MERCH_NO_OPTION) {
					addView(merchNoOptionText);
				}
				// Slides the container in only when coming back from the inactive state; switching
				// between visible states just swaps the child.
				if(currentState == STATE_INACTIVE) {
					showAnimated();
				}
				currentState = state;
			}
		});
	}
}
