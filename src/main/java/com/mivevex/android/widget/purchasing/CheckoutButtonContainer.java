/*
 * Shows one of four pre-inflated child views at the bottom of the purchase flow: the checkout
 * button, the NYP-zero button, the price validation error or the no-option error. It also slides
 * itself off or back onto the screen. setState swaps the child and calls animateDown or animateUp
 * when moving to or from STATE_HIDDEN. STATE_ERROR is applied only after a 500 ms delay, and only
 * if no other state was requested meanwhile. setPurchaseInfo fills the validation error text with
 * a minimum price, and the click setters wire listeners to the two buttons.
 */
package com.mivevex.android.widget.purchasing;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.model.purchasing.PurchaseInfo;
import com.mivevex.android.util.CurrencyUtils;
import com.mivevex.android.util.DoneAnimatorListener;

/**
 * This class decides how the fancy checkout button should be displayed at the bottom of the purchase flow screen
 */

public class CheckoutButtonContainer extends FrameLayout {
    /**
     * setState compares these ints directly. A value outside these five is stored in mState
     * without swapping the child view.
     */
    public static final int STATE_HIDDEN = 0,
            STATE_CHECK_OUT = 1,
            STATE_NYP_ZERO = 2,
            STATE_ERROR = 3,
            STATE_ERROR_NO_OPTION_CHOSEN = 4;
    /**
     * mState is the state last applied and mIntendedState the one last requested; they differ
     * while a delayed STATE_ERROR is pending. Starting at STATE_CHECK_OUT matches init adding
     * mCheckoutButton first.
     */
    private int mState = STATE_CHECK_OUT,
            mIntendedState;
    private static final long ERROR_DELAY = 500;
    /**
     * Only animateDown attaches this listener, so only a finished downward slide clears
     * mCurrentAnimator.
     */
    private DoneAnimatorListener mAnimationListener = new DoneAnimatorListener() {
        @Override public void onAnimationEnd(Animator animation) { mCurrentAnimator = null; }};
    private Button mCheckoutButton;
    private Button mNypZeroButton;
    private TextView mValidationError;
    private TextView mNoOptionError;
    private ViewPropertyAnimator mCurrentAnimator;
    /**
     * Stays false during init so that a hidden state set from an XML attribute jumps off screen
     * instead of posting an animation.
     */
    private boolean mIsPostInit = false;
    private PurchaseInfo mPurchaseInfo;

    public CheckoutButtonContainer(Context context) {
        super(context);
        init(null, 0, 0);
    }

    public CheckoutButtonContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, 0);
    }

    public CheckoutButtonContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle, 0);
    }

    @TargetApi(21) public CheckoutButtonContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr, defStyleRes);
    }

    private void init(AttributeSet attrs, int defStyle, int defStyleRes) {
        // Each view is inflated with no parent so it can be added and removed as a whole; only the
        // checkout button starts attached.
        mCheckoutButton = (Button)inflate(getContext(), R.layout.purchase_flow_checkout_container_checkout, null);
        mValidationError = (TextView)inflate(getContext(), R.layout.purchase_flow_checkout_container_validation, null);
        mNoOptionError = (TextView)inflate(getContext(), R.layout.purchase_flow_checkout_container_merch_no_option, null);
        mNypZeroButton = (Button)inflate(getContext(), R.layout.purchase_flow_checkout_container_nypzero, null);
        addView(mCheckoutButton);
        if (attrs != null) {
            TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.CheckoutButtonContainer, defStyle, defStyleRes);
            // Attribute index 0 is the state; the default STATE_CHECK_OUT equals mState, so
            // setState then does nothing.
            setState(arr.getInt(0, STATE_CHECK_OUT));
            arr.recycle();
        }

        mIsPostInit = true;
    }

    public void setState(int state) {
        if (mState != state) {
            // prepare for the state change
            mIntendedState = state;
            if (state == STATE_HIDDEN) {
                animateDown();
            } else {
                if (state == STATE_CHECK_OUT) {
                    removeAllViews();
                    addView(mCheckoutButton);
                } else if (state == STATE_NYP_ZERO) {
                    removeAllViews();
                    addView(mNypZeroButton);
                } else if (state == STATE_ERROR_NO_OPTION_CHOSEN) {
                    removeAllViews();
                    addView(mNoOptionError);
                } else if (state == STATE_ERROR) {
                    // show the validation error after a short delay, only if it is still the intended state
                    postDelayed(new Runnable() {
                        @Override public void run() {
                            if (mIntendedState == STATE_ERROR) {
                                removeAllViews();
                                addView(mValidationError);
                                if (mState == STATE_HIDDEN) {
                                    // if we were hidden, animate up
                                    animateUp();
                                }
                                mState = STATE_ERROR;
                            }
                        }
                    }, ERROR_DELAY);
                    // Returning here leaves mState at its old value until the runnable runs.
                    // Example: from HIDDEN, setState(ERROR) then setState(CHECK_OUT) within 500 ms
                    // shows the checkout button and slides up, and the runnable later finds
                    // mIntendedState is CHECK_OUT and does nothing.
                    return;
                }

                // if we were hidden, that means we must animate up.
                if (mState == STATE_HIDDEN) {
                    animateUp();
                }
            }
            mState = state;
        }
    }

    private void animateDown() {
        if (isInEditMode()) {
            setVisibility(GONE);
        } else {
            if (!mIsPostInit) {
                // Moves the view down by a fixed 1000 pixels with no animation.
                setTranslationY(1000);
            } else {
                // Posted so it runs after pending layout. Translating by the view's own height
                // moves it just below its resting position, and any running slide is cancelled
                // first.
                post(new Runnable() { @Override public void run() {
                    if (mCurrentAnimator != null) { mCurrentAnimator.cancel(); }
                        mCurrentAnimator = animate();
                        mCurrentAnimator.translationY(getHeight()).setDuration(300).setListener(mAnimationListener).start();
                }});
            }
        }
    }

    private void animateUp() {
        if (isInEditMode()) {
            setVisibility(VISIBLE);
        } else {
            // Cancels any running slide so the two don't compete, then animates translation back
            // to 0, its resting position.
            post(new Runnable() { @Override public void run() {
                if (mCurrentAnimator != null) { mCurrentAnimator.cancel(); }
                    mCurrentAnimator = animate();
                    animate().translationY(0).setDuration(300).start();
            }});
        }
    }

    /**
     * The buttons are created once and only re-added on state changes, so a listener set here
     * survives every swap.
     */
    public void setOnCheckoutClicked(OnClickListener listener) { mCheckoutButton.setOnClickListener(listener); }

    public void setOnNYPZeroClicked(OnClickListener listener) { mNypZeroButton.setOnClickListener(listener); }

    public void setPurchaseInfo(PurchaseInfo purchaseInfo, char type) {
        // Compared by reference, so passing the same object again skips rebuilding the message. A
        // price of 0 makes the message use CurrencyUtils.getMinPrice for the given type instead,
        // e.g. price 5 shows 5 while price 0 shows the looked-up minimum.
        if (mPurchaseInfo != purchaseInfo) {
            mPurchaseInfo = purchaseInfo;
            double minPrice = purchaseInfo.getPrice();
            if (minPrice == 0) {
                minPrice = CurrencyUtils.getMinPrice(purchaseInfo, type);
            }

            mValidationError.setText(getResources().getString(R.string.purchase_flow_price_validation_error, CurrencyUtils.getShortCurrencyString(purchaseInfo.getCurrency(), minPrice)));
        }
    }
}
