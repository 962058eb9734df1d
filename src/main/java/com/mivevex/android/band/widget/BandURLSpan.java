package com.mivevex.android.band.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import androidx.core.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.band.model.BandSite;

/**
 * A URLSpan that draws its link with a fixed color and an optional underline, instead of the
 * styling taken from the text view.
 */
public class BandURLSpan extends URLSpan {

    private final int mLinkColor;
    private final boolean mUnderline;

    /**
     * Reads the fields after URLSpan's own state, in the same order writeToParcel writes them. The
     * two methods must stay in step.
     */
    public BandURLSpan(Parcel src) {
        super(src);

        mLinkColor          = src.readInt();
        // The underline flag travels as an int, 1 for true and 0 for false.
        mUnderline          = src.readInt() == 1;
    }

    public BandURLSpan(String url, @ColorInt int color, boolean underline) {
        super(url);

        mLinkColor = color;
        mUnderline = underline;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(mLinkColor);
        dest.writeInt(mUnderline ? 1 : 0);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mLinkColor);
        ds.setUnderlineText(mUnderline);
    }


    /**
     * Lets a parcelled span come back as a BandURLSpan with its color and underline, not as a
     * plain URLSpan.
     */
    public static Parcelable.Creator<BandURLSpan> CREATOR = new Parcelable.Creator<BandURLSpan>() {
        @Override
        public BandURLSpan createFromParcel(Parcel source) {
            return new BandURLSpan(source);
        }

        @Override
        public BandURLSpan[] newArray(int size) {
            return new BandURLSpan[size];
        }
    };




    /**
     * Renders all of the provided BandFull model's {@link BandSite} items in a {@link CharSequence}
     *
     * @param deets The BandFull model to render from.
     * @param divider A divider between each site
     * @param linkColor The color the site links should render as
     * @param underlineLinks True if the site links should render with an underline, false if not.
     * @return a {@link CharSequence} with all sites rendered in it.
     */
    public static CharSequence renderSites(@NonNull BandFull deets, @NonNull CharSequence divider, @ColorInt int linkColor, boolean underlineLinks) {
        StringBuilder sitesText = new StringBuilder();
        // With no sites the result is an empty string with no spans.
        boolean isFirst = true;
        for (BandSite site : deets.getSites()) {
            if (!isFirst) {
                sitesText.append(divider);
            }
            isFirst = false;
            // Non-breaking spaces keep a multi-word title on one line. Line breaks can then only
            // fall in the divider between sites.
            sitesText.append(site.getTitle().replaceAll(" ", "\u00A0"));
        }
        String rawString = sitesText.toString();
        SpannableString spannableString = new SpannableString(rawString);
        int offset = 0;
        for (BandSite site : deets.getSites()) {
            // Each title starts where the previous title and its divider end. The original title
            // length still fits because each space was swapped for exactly one character.
            int index = offset;
            spannableString.setSpan(new BandURLSpan(site.getUrl(), linkColor, underlineLinks), index, index + site.getTitle().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            offset = index + site.getTitle().length() + divider.length();
        }
        return spannableString;
    }


    /**
     * Renders all of the provided BandFull model's {@link BandSite} items.  Uses a three-space
     * divider and the {@link R.color#bcTextLight} link color.
     * Links will not render with underlined text.
     *
     * @param context The context to pull the link color from
     * @param deets The BandFull model to render from
     * @return A {@link CharSequence} of all of the links in the band FULL model.
     */
    public static CharSequence renderSites(@NonNull Context context, @NonNull BandFull deets) {
        return BandURLSpan.renderSites(deets, "   ", ContextCompat.getColor(context, R.color.bcTextLight), false);
    }

}
