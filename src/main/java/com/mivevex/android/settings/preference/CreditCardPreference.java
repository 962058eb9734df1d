/*
 * Shows either a saved payment card or an empty state, each with its own buttons, plus a progress
 * indicator drawn over both. Callers may hand over the card and click listeners at any time.
 * bindCard and the set*Listener methods store the value first and touch views only once they
 * exist. onCreateView looks up the child views and then replays the stored card and listeners, so
 * nothing set earlier is lost and a recreated view shows the same state. showProgress and
 * hideProgress dereference the views with no null checks, so they must run only after
 * onCreateView.
 */
package com.mivevex.android.settings.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.shared.checkout.data.CreditCard;

import checkout.viewholders.CreditCardViewHolder;

import java.util.Locale;

public class CreditCardPreference extends Preference {
    /**
     * These view references stay null until onCreateView runs and are replaced each time the view
     * is recreated.
     */
    public ViewGroup emptyContainer;
    public ViewGroup savedContainer;
    public View progressView;

    public ImageView cardImage;
    public TextView cardLabel;
    public TextView expiredLabel;

    public Button addCardButton;
    public Button updateButton;
    public Button deleteButton;

    public View.OnClickListener addListener;
    public View.OnClickListener updateListener;
    public View.OnClickListener deleteListener;

    /**
     * Kept so that onCreateView can bind it again on a fresh view, and null means the empty state
     * is shown.
     */
    public CreditCard creditCard;

    public CreditCardPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Undoes showProgress: the overlay is hidden, both containers go back to full opacity and all
     * three buttons are enabled again.
     */
    public void hideProgress() {
        progressView.setVisibility(View.GONE);
        savedContainer.setAlpha(1);
        emptyContainer.setAlpha(1);

        addCardButton.setEnabled(true);
        updateButton.setEnabled(true);
        deleteButton.setEnabled(true);
    }

    public void setAddListener(View.OnClickListener listener) {
        addListener = listener;

        // Before onCreateView the button is null, so the listener is only stored here and is
        // attached later by the replay in onCreateView.
        if (addListener != null && addCardButton != null) {
            addCardButton.setOnClickListener(addListener);
        }
    }

    public void bindCard(Context context, CreditCard card) {
        creditCard = card;

        // The card is stored before this check, so a call made before the view exists still takes
        // effect when onCreateView calls bindCard.
        if (emptyContainer == null || savedContainer == null) return;

        // A null card switches to the empty container, which holds the add button, and hides the
        // saved one.
        if (creditCard == null) {
            savedContainer.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
        } else {
            emptyContainer.setVisibility(View.GONE);
            savedContainer.setVisibility(View.VISIBLE);

            // The brand icon is picked by CreditCardViewHolder.cardBrandIcon from the card's brand
            // slug.
            cardImage.setImageResource(CreditCardViewHolder.cardBrandIcon(creditCard.getBrandSlug()));

            // An expired card fills its template with the last four digits only and shows the
            // expired label. A valid card fills its template with last four, expiry month and
            // expiry year, in that order, and hides the label. Locale.US keeps the formatting of
            // those values the same on every device locale.
            if (creditCard.isExpired()) {
                String formatted = String.format(
                        Locale.US,
                        context.getString(R.string.settings_label_saved_credit_card_expired),
                        creditCard.getLast4());
                cardLabel.setText(formatted);
                expiredLabel.setVisibility(View.VISIBLE);
            } else {
                String formatted = String.format(
                        Locale.US,
                        context.getString(R.string.settings_label_saved_credit_card),
                        creditCard.getLast4(),
                        creditCard.getExpMonth(),
                        creditCard.getExpYear());
                cardLabel.setText(formatted);
                expiredLabel.setVisibility(View.GONE);
            }
        }
    }

    public void setDeleteListener(View.OnClickListener listener) {
        deleteListener = listener;

        if (deleteListener != null && deleteButton != null) {
            deleteButton.setOnClickListener(deleteListener);
        }
    }

    public void setUpdateListener(View.OnClickListener listener) {
        updateListener = listener;

        if (updateListener != null && updateButton != null) {
            updateButton.setOnClickListener(updateListener);
        }
    }

    /**
     * Dims both containers to half opacity and disables every button so that no second add, update
     * or delete can start while one is running.
     */
    public void showProgress() {
        savedContainer.setAlpha(.5f);
        emptyContainer.setAlpha(.5f);

        addCardButton.setEnabled(false);
        updateButton.setEnabled(false);
        deleteButton.setEnabled(false);

        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        // The base class inflates the layout that was given in the preference's attributes, and
        // the lookups below depend on those ids being in it.
        View view = super.onCreateView(parent);

        emptyContainer = (ViewGroup) view.findViewById(R.id.settings_credit_card_empty);
        addCardButton = (Button) view.findViewById(R.id.settings_button_add_card);

        savedContainer = (ViewGroup) view.findViewById(R.id.settings_credit_card_saved);
        cardImage = (ImageView) view.findViewById(R.id.card);
        cardLabel = (TextView) view.findViewById(R.id.card_label);
        expiredLabel = (TextView) view.findViewById(R.id.card_label_expired);
        updateButton = (Button) view.findViewById(R.id.settings_button_update_card);
        deleteButton = (Button) view.findViewById(R.id.settings_button_delete_card);

        progressView = view.findViewById(R.id.progress);

        // The order matters: the views must be found before this replay of the stored card and
        // listeners onto the new view.
        bindCard(view.getContext(), creditCard);
        setAddListener(addListener);
        setUpdateListener(updateListener);
        setDeleteListener(deleteListener);

        return view;
    }
}
