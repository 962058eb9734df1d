/*
 * Drives a bottom-anchored modal in which the user picks a saved card or PayPal as the payment
 * method. initViews inflates the layout and wires the click listeners. It also builds two layout
 * params that switch the modal between zero height and wrap-content, and sets a LayoutTransition
 * that animates that bounds change while FadeViewAnimator fades the background. showCard fills the
 * card row, sets the initial selection and stores the listener, and showChangePaymentModal and
 * hideChangePaymentModal toggle the modal, guarded by modalShowing. Row clicks disable all three
 * buttons, update the selection and call the listener; only showCard makes them clickable again.
 */
package com.mivevex.android.purchasing.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.animation.FadeViewAnimator;

import checkout.viewholders.CreditCardViewHolder;

import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.shared.checkout.data.CreditCard;
import com.mivevex.shared.util.BCLog;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Extends RelativeLayout and controls the modal for changing the payment method (card or PayPal).
 */
public class ConfirmOrderEditPaymentView extends RelativeLayout {
  /**
   * Callbacks fired from the click listeners below; none fire once the weakly held listener has
   * been cleared.
   */
  public interface PaymentListener {
    public void onCardSelected();

    public void onPaypalSelected();

    public void onChangeCardClicked();
  }

  // View fields.
  public LinearLayout modalView;
  public LinearLayout cardBlock;
  public LinearLayout paypalBlock;

  public ImageView cardImage;
  public TextView cardLabel;
  public TextView cardLabelExpired;
  public ImageView cardCheck;
  public ImageView paypalCheck;
  public TextView changeCardLink;
  public View background;

  // State fields.
  public RelativeLayout.LayoutParams shownLayoutParams;
  public RelativeLayout.LayoutParams hiddenLayoutParams;
  public FadeViewAnimator modalTransition;
  /**
   * Held weakly so this view does not keep the listener alive; it starts empty, so clicks before
   * showCard notify no one.
   */
  public WeakReference<PaymentListener> listener = new WeakReference<>(null);
  /**
   * True means the card row is selected and false means PayPal; updateSelection mirrors this into
   * the views.
   */
  public boolean cardSelected = true;
  /**
   * Guards show and hide so that repeated calls do not re-run the fade or reapply the layout
   * params.
   */
  public boolean modalShowing = false;

  public ConfirmOrderEditPaymentView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context);
  }

  /**
   * Click handlers pass false to block further taps while the listener acts; only showCard passes
   * true.
   */
  private void setButtonsClickable(boolean clickable) {
    cardBlock.setClickable(clickable);
    paypalBlock.setClickable(clickable);
    changeCardLink.setClickable(clickable);
  }

  public void hideChangePaymentModal() {
    BCLog.UI_LOG.debug("Hiding the change payment method modal");
    if (!modalShowing) {
      return;
    } else {
      modalShowing = false;
    }
    // Dropping to zero height, with only CHANGING transitions enabled, animates the bottom-aligned
    // modal shrinking away.
    modalView.setLayoutParams(hiddenLayoutParams);
    modalTransition.fadeOut(View.GONE);
  }

  public final void initViews(Context context) {
    // Inflating with this as root attaches the layout directly to this view.
    View view = inflate(context, R.layout.confirm_order_edit_payment, this);
    modalView = view.findViewById(R.id.modal);
    cardBlock = modalView.findViewById(R.id.card_block);
    cardBlock.setOnClickListener(cardBlockListener);
    cardCheck = cardBlock.findViewById(R.id.card_check);
    cardImage = cardBlock.findViewById(R.id.card);
    cardLabel = cardBlock.findViewById(R.id.card_label);
    cardLabelExpired = cardBlock.findViewById(R.id.card_label_expired);
    paypalBlock = modalView.findViewById(R.id.paypal_block);
    paypalBlock.setOnClickListener(paypalBlockListener);
    paypalCheck = paypalBlock.findViewById(R.id.paypal_check);
    changeCardLink = modalView.findViewById(R.id.change_card_link);
    changeCardLink.setText(
        Utils.formatLinkText(
            context.getString(R.string.purchase_flow_confirm_order_change_card),
            null,
            ContextCompat.getColor(context, R.color.bcLink)));
    changeCardLink.setOnClickListener(changeCardListener);
    // Looked up on this view rather than on modalView, because the background sits outside the
    // modal.
    background = findViewById(R.id.background);
    background.setOnClickListener(backgroundListener);

    // The fade only targets the background, while the modal itself changes size through its layout
    // params.
    modalTransition = new FadeViewAnimator(background);
    // Both states are full width and pinned to the bottom, so only the height differs: zero when
    // hidden, wrap-content when shown.
    hiddenLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
    hiddenLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
    shownLayoutParams =
        new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    shownLayoutParams.addRule(ALIGN_PARENT_BOTTOM);

    LayoutTransition trans = new LayoutTransition();
    // Only transition changes in the layout bounds.
    trans.enableTransitionType(LayoutTransition.CHANGING);
    // With appearing and disappearing types off, visibility changes such as the expired label or
    // the checkmarks switch instantly instead of animating.
    trans.disableTransitionType(LayoutTransition.APPEARING);
    trans.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
    trans.disableTransitionType(LayoutTransition.DISAPPEARING);
    trans.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
    setLayoutTransition(trans);
  }

  public boolean isModalShowing() {
    return modalShowing;
  }

  /**
   * Sizes the brand icon to the large card dimensions and fills the labels from card, which must
   * be non-null. It then applies the given selection, re-enables the buttons and replaces any
   * previous listener.
   */
  public void showCard(CreditCard card, boolean creditCardSelected, PaymentListener listener) {
    Resources res = cardImage.getResources();
    ViewGroup.LayoutParams params = cardImage.getLayoutParams();
    cardImage.setImageResource(CreditCardViewHolder.cardBrandIcon(card.getBrandSlug()));
    int height = res.getDimensionPixelSize(R.dimen.confirm_order_large_creditcard_height);
    int width = res.getDimensionPixelSize(R.dimen.confirm_order_large_creditcard_width);
    params.height = height;
    params.width = width;
    cardImage.setLayoutParams(params);
    // Locale.US keeps the formatting of the last four digits fixed whatever the device locale.
    cardLabel.setText(
        String.format(
            Locale.US,
            res.getString(R.string.purchase_flow_confirm_order_card_label),
            card.getLast4()));
    cardLabelExpired.setVisibility(card.isExpired() ? VISIBLE : GONE);
    cardSelected = creditCardSelected;
    updateSelection();
    setButtonsClickable(true);
    this.listener = new WeakReference<>(listener);
  }

  public void showChangePaymentModal() {
    BCLog.UI_LOG.debug("Showing the change payment method modal");
    if (modalShowing) {
      return;
    } else {
      modalShowing = true;
    }
    modalView.setLayoutParams(shownLayoutParams);
    modalTransition.fadeIn();
  }

  /**
   * Exactly one row shows as selected; the other's check is INVISIBLE rather than GONE, so both
   * rows keep their layout space.
   */
  public final void updateSelection() {
    cardBlock.setSelected(cardSelected);
    cardCheck.setVisibility(cardSelected ? VISIBLE : INVISIBLE);
    paypalBlock.setSelected(!cardSelected);
    paypalCheck.setVisibility(!cardSelected ? VISIBLE : INVISIBLE);
  }

  public View.OnClickListener cardBlockListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The selection changes on screen even when no listener is left to be told.
          setButtonsClickable(false);
          cardSelected = true;
          updateSelection();
          PaymentListener paymentListener = listener.get();
          if (paymentListener != null) {
            paymentListener.onCardSelected();
          }
        }
      };

  public View.OnClickListener paypalBlockListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          setButtonsClickable(false);
          cardSelected = false;
          updateSelection();
          PaymentListener paymentListener = listener.get();
          if (paymentListener != null) {
            paymentListener.onPaypalSelected();
          }
        }
      };

  public View.OnClickListener changeCardListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Leaves the current selection untouched and only forwards the request.
          setButtonsClickable(false);
          PaymentListener paymentListener = listener.get();
          if (paymentListener != null) {
            paymentListener.onChangeCardClicked();
          }
        }
      };

  public View.OnClickListener backgroundListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // A tap outside the modal closes it without notifying the listener.
          hideChangePaymentModal();
        }
      };
}
