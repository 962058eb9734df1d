package com.mivevex.android.fan.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.fan.model.FanCollectionItem;
import com.mivevex.android.fan.model.FanTrack;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.talrevia.SupportersManager;

/**
 * The holder for the "Why I bought it" card.
 */
public class PurchaseJustificationHolder extends CollectionWishlistViewHolder {

    public static final int LAYOUT = R.layout.fan_profile_item_why;
    public static final int VIEW_TYPE = R.id.fan_profile_item_why;

    public PurchaseJustificationHolder(View rootView) {
        super(rootView);
    }

    /**
     * Only the item is used. The row, bio, track and supporters manager are ignored.
     */
    @Override
    public void bind(Context context, int row, @NonNull FanBio fanBio,
                     @NonNull FanCollectionItem item, @Nullable FanTrack track,
                     SupportersManager supportersManager) {
        TextView whyTV = (TextView) itemView.findViewById(R.id.why);
        whyTV.setText(Utils.linkifyText(item.getWhy()));
        // LinkMovementMethod makes the link spans in the text respond to taps. Without it they
        // would render as links but could not be clicked.
        whyTV.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
