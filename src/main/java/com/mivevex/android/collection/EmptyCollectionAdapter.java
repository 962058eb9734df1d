/*
 * Shows a one-row empty-state card in a RecyclerView, with the layout chosen by the type passed to
 * the constructor: collection or wishlist. Each holder wires its links once when created and sets
 * visibility in bind(), which reads login state every time it runs. Rebinding after a login change
 * therefore switches between the login prompt and the already-bought prompt. The collection card
 * can be expanded by a click to reveal an explanatory blurb, and that expanded state is static, so
 * it is kept across holders.
 */
package com.mivevex.android.collection;

import android.support.annotation.IntDef;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.auth.LoginController;
import com.mivevex.android.auth.widget.LoginClickListener;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.generated.Controllers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

class EmptyCollectionAdapter extends RecyclerView.Adapter<EmptyCollectionAdapter.Holder> {

    /**
     * Limits the constructor argument to the two TYPE_ constants at compile time; SOURCE retention
     * means there is no runtime check.
     */
    @IntDef({TYPE_COLLECTION, TYPE_WISHLIST})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    static final int TYPE_COLLECTION = 0;
    static final int TYPE_WISHLIST = 1;

    private final int mType;

    EmptyCollectionAdapter(@Type int type) {
        mType = type;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        Holder holder = null;
        // The holder class follows mType, not viewType; the single row uses the default view type.
        switch (mType) {
            case TYPE_COLLECTION:
                holder = new EmptyCollectionHolder(inf.inflate(EmptyCollectionHolder.LAYOUT, parent, false));
                break;
            case TYPE_WISHLIST:
                holder = new EmptyWishlistHolder(inf.inflate(EmptyWishlistHolder.LAYOUT, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.bind();
    }

    @Override
    public int getItemCount() {
        // Always one row: the empty-state card.
        return 1;
    }


    static abstract class Holder extends RecyclerView.ViewHolder {

        Holder(View itemView) {
            super(itemView);
        }

        /**
         * Called on every bind; holders put per-bind state here so recycled views reflect the
         * current login state.
         */
        abstract void bind();
    }

    private static class EmptyCollectionHolder extends Holder implements View.OnClickListener {

        public static final int LAYOUT = R.layout.collection_empty_collection_holder;
        /**
         * Static, so one click expands the card for every holder bound afterwards, not just the
         * one clicked.
         */
        private static boolean sExpanded;

        EmptyCollectionHolder(View itemView) {
            super(itemView);

            TextView call2Action = itemView.findViewById(R.id.login_call_to_action);
            call2Action.setOnClickListener(new LoginClickListener());
            // templatize gets a null replacement map and the link colour to style the login
            // prompt.
            call2Action.setText(Utils.templatize(itemView.getContext().getString(R.string.login_call_to_action), null,
                    ContextCompat.getColor(itemView.getContext(), R.color.bcLink)));

            TextView alreadyBuyCallToAction = itemView.findViewById(R.id.already_buy_something_call_to_action);
            alreadyBuyCallToAction.setOnClickListener(this);

            TextView thirdItem = itemView.findViewById(R.id.blurb_three);
            thirdItem.setText(Html.fromHtml(itemView.getContext().getString(R.string.empty_collection_blurb_bullet_three)));

            TextView alreadyBoughtBlurb = itemView.findViewById(R.id.already_buy_something_blurb);
            HashMap<String, Object> replacement = new HashMap<>();
            // The "icon" key pairs the settings drawable with the blurb's line height for
            // templatize to place in the text.
            replacement.put("icon", new Pair<>(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_settings), alreadyBoughtBlurb.getLineHeight()));

            // The blurb text embeds the primary email of the account as a format argument.
            Spanned alreadyBoughtBlurbText = Utils.templatize(itemView.getContext().getString(
                    R.string.already_buy_something_blurb, Controllers.bio().getPrimaryEmail()), replacement);
            alreadyBoughtBlurb.setText(alreadyBoughtBlurbText);

        }

        @Override
        void bind() {
            itemView.findViewById(R.id.already_buy_something_call_to_action).setVisibility(LoginController.loggedIn() ? View.VISIBLE : View.GONE);
            // The blurb is hidden first on every bind and shown again only by expandText when
            // sExpanded is set, so a recycled view never keeps a stale expansion.
            itemView.findViewById(R.id.already_buy_something_blurb).setVisibility(View.GONE);
            itemView.findViewById(R.id.login_call_to_action).setVisibility(LoginController.loggedIn() ? View.GONE : View.VISIBLE);

            if (sExpanded) {
                expandText();
            }
        }

        @Override
        public void onClick(View v) {
            // Only the first click has an effect; later clicks find sExpanded already true.
            if (!sExpanded) {
                sExpanded = true;
                expandText();
            }
        }

        private void expandText() {
            TextView call2Action = itemView.findViewById(R.id.already_buy_something_call_to_action);
            // Expanding restyles the call to action as plain light text with no background and
            // reveals the blurb below it.
            call2Action.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.bcTextLight));
            call2Action.setBackground(null);
            TextView alreadyBoughtBlurb = itemView.findViewById(R.id.already_buy_something_blurb);
            alreadyBoughtBlurb.setVisibility(View.VISIBLE);
        }
    }

    private static class EmptyWishlistHolder extends Holder {

        public static final int LAYOUT = R.layout.collection_empty_wishlist_holder;

        EmptyWishlistHolder(View itemView) {
            super(itemView);
            TextView call2Action = itemView.findViewById(R.id.login_call_to_action);
            call2Action.setOnClickListener(new LoginClickListener());
            call2Action.setText(Utils.templatize(itemView.getContext().getString(R.string.login_call_to_action), null,
                    ContextCompat.getColor(itemView.getContext(), R.color.bcLink)));
        }

        @Override
        void bind() {
            // The wishlist card only has the login prompt, which is hidden once logged in.
            itemView.findViewById(R.id.login_call_to_action).setVisibility(LoginController.loggedIn() ? View.GONE : View.VISIBLE);
        }
    }
}
