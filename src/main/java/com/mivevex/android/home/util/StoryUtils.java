/*
 * Helpers that turn feed stories into values for the UI and the purchase flow. They choose a type
 * icon from the story's type code, count the stories newer than a group head by matching tokens,
 * and build PurchaseInfo and PurchasableMetaData from a purchasable story's getters.
 */
package com.mivevex.android.home.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.mivevex.android.R;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.purchasing.model.PurchaseInfo;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.home.data.story.PurchasableStory;
import com.mivevex.tellato.home.data.story.Story;

import java.util.List;

public class StoryUtils {

    @Nullable
    public static Drawable getTypeIcon(Context context, Story story) {
        Drawable icon;
        Resources r = context.getResources();
        icon = null;

        // A String switch needs a non-null type. Several codes share one icon, and any unlisted
        // code falls through to return null.
        switch (story.getStoryType()) {
            case "sm":
            case "nr":
                icon = ResourcesCompat.getDrawable(r, R.drawable.feed_icon_release, context.getTheme());
                break;

            case "nf":
                icon = ResourcesCompat.getDrawable(r, R.drawable.feed_icon_follower, context.getTheme());
                break;
            case "np":
            case "fp":
            case "df":
                icon = ResourcesCompat.getDrawable(r, R.drawable.feed_icon_purchase, context.getTheme());
                break;
        }
        return icon;
    }

    public static int getNumStoriesNewerThan(@NonNull StoryGroup head,
                                             @NonNull List<Story> stories) {
        int count = 0;
        // Counts the stories before the first one whose token equals the head's token. For tokens
        // [a, b, c] and head b the result is 1; when no token matches, it is the whole list size.
        for(Story s : stories) {
            if (s.getStoryToken().equals(head.getToken())) {
                break;
            }
            count++;
        }
        return count;
    }

    /**
     * Passes five pricing fields in the constructor's positional order, so any change to
     * PurchaseInfo's parameters must be mirrored here.
     */
    public static PurchaseInfo buildPurchaseInfo(PurchasableStory story) {
        return new PurchaseInfo(
                story.getCurrency(),
                story.isSetPrice(),
                story.getPrice(),
                story.freeRequiresEmail(),
                story.hasDigitalDownload()
        );
    }

    public static PurchasableMetaData buildPurchasableMetadata(PurchasableStory story) {
        PurchasableMetaData.Builder builder = PurchasableMetaData.builder()
                .type(story.getPurchasableType())
                .id(story.getPurchasableId())
                .title(story.getItemTitle())
                .imageIds(story.getPurchasableImageIds(), story.purchasableImagesAreArt())
                .artist(story.getPurchaseableArtist())
                .bandId(story.getPurchasableBandId())
                .preorder(story.isPreorder())
                .purchasable(story.isPurchasable());
        // Related package ids and the label are set only when the story has them; otherwise the
        // builder gets no call for them.
        if (story.getRelatedPackageIds() != null) {
            builder.relatedPackageIds(story.getRelatedPackageIds());
        }
        if (story.getLabelInfo() != null) {
            builder.label(
                           story.getLabelInfo().getId(),
                           story.getLabelInfo().getName()
            );
        }
        return builder.build();
    }
}
