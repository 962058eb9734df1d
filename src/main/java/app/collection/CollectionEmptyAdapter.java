/*
 * Fills an otherwise empty collection, wishlist or downloads list with a single placeholder row.
 * The emptyType chosen at construction decides which layout and holder onCreateViewHolder builds.
 * Each holder's bind shows the login call to action only when signed out. The collection holder
 * also shows a "bought something" prompt that reveals a blurb with the primary email, and
 * remembers the reveal in a static flag shared by all its holders. The downloads and collection
 * placeholders link to other screens through TellaTo.
 */
package app.collection;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import api.Controllers;

import app.auth.LoginController;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;

import androidx.core.content.ContextCompat;

import androidx.core.util.Pair;

import ui.auth.LoginClickListener;

import java.util.HashMap;

public class CollectionEmptyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Any value other than TYPE_COLLECTION_LOGGED_OUT or TYPE_WISHLIST produces the downloads
     * placeholder.
     */
    public final int emptyType;

    public static final int TYPE_COLLECTION_LOGGED_OUT = 0;
    public static final int TYPE_WISHLIST = 1;
    public static final int TYPE_DOWNLOADS = 2;


    public CollectionEmptyAdapter(int emptyType) {
        this.emptyType = emptyType;
    }

    @Override
    public int getItemCount() {
        // Always exactly one row, whatever the type.
        return 1;
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates EmptyHolder subclasses.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((EmptyHolder) holder).bind();
    }

    @Override
    public EmptyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType is ignored, because the single row's kind is fixed by emptyType.
        switch (emptyType) {
            case TYPE_COLLECTION_LOGGED_OUT:
                return new CollectionHolder(inflater.inflate(R.layout.collection_empty_collection_holder, parent, false));
            case TYPE_WISHLIST:
                return new WishlistHolder(inflater.inflate(R.layout.collection_empty_wishlist_holder, parent, false));
            default:
                return new DownloadsHolder(inflater.inflate(R.layout.collection_empty_downloads_holder, parent, false));

        }
    }

    public static abstract class EmptyHolder extends RecyclerView.ViewHolder {
        public EmptyHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind();
    }

    public static class CollectionHolder extends EmptyHolder implements View.OnClickListener {
        /**
         * Static, so a revealed blurb stays revealed across holder recreation and is shared by
         * every CollectionHolder. bind clears it when the user is signed out.
         */
        public static boolean blurbShown;
        public CollectionHolder(View itemView) {
            super(itemView);
            TextView callToAction = itemView.findViewById(R.id.login_call_to_action);
            callToAction.setOnClickListener(new LoginClickListener());
            callToAction.setText(Utils.formatText(itemView.getContext().getString(R.string.login_call_to_action), null));
            TextView buySomethingCta = itemView.findViewById(R.id.already_buy_something_call_to_action);
            buySomethingCta.setOnClickListener(this);

            TextView buySomethingBlurb = itemView.findViewById(R.id.already_buy_something_blurb);
            HashMap drawables = new HashMap<>();
            // Sizes the icon for formatText from the blurb's line height minus 20. For example, a
            // 60 px line gives 40.
            drawables.put("icon", new Pair<>(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_settings), buySomethingBlurb.getLineHeight() - 20));
            buySomethingBlurb.setText(Utils.formatText(itemView.getContext().getString(R.string.already_buy_something_blurb, Controllers.getBioController().getPrimaryEmail()), drawables));

            TextView emptyMessage = itemView.findViewById(R.id.empty_find_music);
            Controllers.getViewUtils().addChevronWithColor(emptyMessage, "right", R.color.almost_black);
            emptyMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TellaTo.getInstance().openFeed();
                }
            });
        }

        @Override
        public void bind() {
            // bind hides the blurb first and only shows it again if it was revealed and the user
            // is still signed in, so it never appears signed out.
            itemView.findViewById(R.id.already_buy_something_call_to_action).setVisibility(
                    LoginController.isLoggedIn() ? View.VISIBLE : View.GONE);
            itemView.findViewById(R.id.already_buy_something_blurb).setVisibility(View.GONE);

            itemView.findViewById(R.id.login_call_to_action).setVisibility(
                    LoginController.isLoggedIn() ? View.GONE : View.VISIBLE);

            if (blurbShown && LoginController.isLoggedIn()){
                showBlurb();
            } else {
                blurbShown = false;
            }
        }

        public final void showBlurb() {
            TextView buySomethingCta = itemView.findViewById(R.id.already_buy_something_call_to_action);
            // Restyles the prompt as plain gray text with no background once the blurb is open.
            buySomethingCta.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.bcTextDarkGray));
            buySomethingCta.setBackground(null);
            itemView.findViewById(R.id.already_buy_something_blurb).setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            // Taps after the blurb is open do nothing.
            if (blurbShown){
                return;
            }
            blurbShown = true;
            showBlurb();
        }
    }

    public static class WishlistHolder extends EmptyHolder {
        public WishlistHolder(View itemView) {
            super(itemView);

            TextView callToAction = itemView.findViewById(R.id.login_call_to_action);
            callToAction.setOnClickListener(new LoginClickListener());
            callToAction.setText(Utils.formatText(itemView.getContext().getString(R.string.login_call_to_action), null));
        }

        @Override
        public void bind() {
            itemView.findViewById(R.id.login_call_to_action).setVisibility(
                    LoginController.isLoggedIn() ? View.GONE : View.VISIBLE);
        }
    }

    public static class DownloadsHolder extends EmptyHolder {
        public DownloadsHolder(View itemView) {
            super(itemView);

            TextView emptyMessage = itemView.findViewById(R.id.empty_downloads);
            HashMap drawables = new HashMap<>();
            // Both inline drawables are sized to the message's line height minus 10.
            drawables.put("icon", new Pair<>(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_talrevia_download), emptyMessage.getLineHeight() - 10));
            drawables.put("chevron", new Pair<>(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_chevron_black_15_dp), emptyMessage.getLineHeight() - 10));
            emptyMessage.setText(Utils.formatText(itemView.getContext().getString(R.string.empty_downloads), drawables));
            // Tapping the message opens the collection items screen.
            emptyMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TellaTo.getInstance().openCollectionItems();
                }
            });

            TextView callToAction = itemView.findViewById(R.id.login_call_to_action);
            callToAction.setOnClickListener(new LoginClickListener());
            callToAction.setText(Utils.formatText(itemView.getContext().getString(R.string.login_call_to_action), null));
        }

        @Override
        public void bind() {
            itemView.findViewById(R.id.login_call_to_action).setVisibility(
                    LoginController.isLoggedIn() ? View.GONE : View.VISIBLE);
        }
    }
}
