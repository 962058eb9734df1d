/*
 * Static helpers turn feed story data into purchasing models and look up a story's position and
 * icon. toMetaData and toPurchaseInfo copy a PurchasableStory's fields into the purchasing layer's
 * PurchasableMetaData and PurchaseInfo. indexOfStory finds where a StoryGroup's token sits in a
 * story list, and getStoryIcon maps a story's type code to a drawable. The class holds no state,
 * so the methods can be called in any order.
 */
package app.feed2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.mivevex.android.R;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.purchasing.model.PurchaseInfo;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.home.data.story.PurchasableStory;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.TalreviaStory;

import java.util.List;

import androidx.core.content.res.ResourcesCompat;

public class PurchasableStories {

	/**
	 * Optional fields are set only when present, so the builder keeps its defaults for missing
	 * related packages or label. Only talrevia stories supply a URL.
	 */
	public static PurchasableMetaData toMetaData(PurchasableStory story) {
		PurchasableMetaData.Builder builder = PurchasableMetaData.builder()
			.type(story.getPurchasableType())
			.id(story.getPurchasableId())
			.title(story.getItemTitle())
			.imageIds(story.getPurchasableImageIds(), story.purchasableImagesAreArt())
			.artist(story.getPurchaseableArtist())
			.bandId(story.getPurchasableBandId())
			.preorder(story.isPreorder())
			.purchasable(story.isPurchasable())
			;
		if (story.getRelatedPackageIds() != null) builder.relatedPackageIds(story.getRelatedPackageIds());
		if (story.getLabelInfo() != null) builder.label(story.getLabelInfo().getId(), story.getLabelInfo().getName());
		if (story instanceof TalreviaStory) {
			builder.url(((TalreviaStory)story).getItemUrl());
		}
		return builder.build();
	}

	public static PurchaseInfo toPurchaseInfo(PurchasableStory story) {
		return new PurchaseInfo(story.getCurrency(), story.isSetPrice(), story.getPrice(), story.freeRequiresEmail(), story.hasDigitalDownload());
	}

	/**
	 * Tokens are compared with equals in list order, so the first match wins. When no token
	 * matches, the loop runs out and the result equals stories.size(), one past the last index;
	 * for three non-matching stories it returns 3.
	 */
	public static int indexOfStory(StoryGroup storyGroup, List<Story> stories) {
		int storyIndex = 0;
		for (Story story : stories) {
			if (story.getStoryToken().equals(storyGroup.getToken())) {
				break;
			} else {
				storyIndex++;
			}
		}
		return storyIndex;
	}

	/**
	 * Several type codes share one icon, and any code not listed falls out of the switch to null,
	 * so callers must handle a missing icon.
	 */
	public static Drawable getStoryIcon(Context context, Story story) {
		Resources res = context.getResources();
		switch (story.getStoryType()) {
			case "df":
			case "fp":
			case "np":
				return ResourcesCompat.getDrawable(res, R.drawable.feed_icon_purchase, context.getTheme());
			case "nr":
			case "sm":
				return ResourcesCompat.getDrawable(res, R.drawable.feed_icon_release, context.getTheme());
			case "nf":
				return ResourcesCompat.getDrawable(res, R.drawable.feed_icon_follower, context.getTheme());

		}
		return null;
	}
}
