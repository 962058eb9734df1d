/*
 * Builds text in which each site title of a band is a tappable link, and defines the link span
 * that draws it. Both builders join the titles, replacing spaces with no-break spaces so a title
 * never wraps part-way. They then search the joined text in order and put one span over each
 * title, carrying its URL, color and underline choice. The span writes these two extra settings to
 * a Parcel after the URL that URLSpan itself stores, and reads them back in the same order.
 */
package app.band.ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.model.band.BandSite;
import com.mivevex.tellato.band.data.BandInfo;

import androidx.core.content.ContextCompat;

public class BandSiteLinkSpan extends URLSpan {
    ///////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    ///////////////////////////////////////////////////////////////////////////

    public static Parcelable.Creator<BandSiteLinkSpan> CREATOR
            = new Parcelable.Creator<BandSiteLinkSpan>() {
        public BandSiteLinkSpan createFromParcel(Parcel in) {
            return new BandSiteLinkSpan(in);
        }

        public BandSiteLinkSpan[] newArray(int size) {
            return new BandSiteLinkSpan[size];
        }
    };


    ///////////////////////////////////////////////////////////////////////////
    // VARIABLES & DEPENDENCIES
    ///////////////////////////////////////////////////////////////////////////

    /*
        Variables
     */
    public final boolean underline;
    public final int color;


    /**
     * Info form with fixed styling: three spaces between titles, the light text color, and no
     * underline.
     */
    public static CharSequence siteLinksForInfo(Context context, BandInfo bandInfo) {
        String delim = "   ";
        int color = ContextCompat.getColor(context, R.color.bcTextLight);
        return siteLinks(bandInfo, delim, color, false);
    }

    public static CharSequence siteLinksForFull(BandFull bandFull, CharSequence separator, int color, boolean underline) {
        // The separator goes only between entries, so none leads or trails; an empty site list
        // gives empty text and no spans.
        StringBuilder baseBuilder = new StringBuilder();
        boolean append = false;

        for (BandSite bandSite : bandFull.getSites()) {
            if (append) {
                baseBuilder.append(separator);
            }
            baseBuilder.append(bandSite.getTitle().replaceAll(" ", "\u00A0"));
            append = true;
        }
        String baseString = baseBuilder.toString();

        SpannableString siteLinks = new SpannableString(baseString);

        int searchFrom = 0;
        for (BandSite bandSite : bandFull.getSites()) {
            // Swapping a space for U+00A0 keeps the length, so the original title length gives the
            // span end. For example, "My Site" found at 10 gets the span 10 to 17. The search starts
            // after the previous title, so equal or contained titles each get their own text.
            int startIndex = baseString.indexOf(bandSite.getTitle().replaceAll(" ", "\u00A0"), searchFrom);
            int endIndex = startIndex + bandSite.getTitle().length();
            searchFrom = endIndex;
            BandSiteLinkSpan span = new BandSiteLinkSpan(bandSite.getUrl(), color, underline);
            siteLinks.setSpan(span, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return siteLinks;
    }

    /**
     * Same steps as siteLinksForFull, for the other BandSite type. Example with the separator of
     * three spaces: titles "A B" and "C" join to "A", a no-break space, "B", three spaces, then
     * "C", length 7. The first search finds 0 and gives span 0 to 3; the next starts at 3, finds
     * "C" at 6 and gives 6 to 7.
     */
    public static CharSequence siteLinks(BandInfo bandInfo, CharSequence separator, int color, boolean underline) {
        StringBuilder baseBuilder = new StringBuilder();
        boolean append = false;

        for (com.mivevex.tellato.band.data.BandSite bandSite : bandInfo.getSites()) {
            if (append) {
                baseBuilder.append(separator);
            }
            baseBuilder.append(bandSite.getTitle().replaceAll(" ", "\u00A0"));
            append = true;
        }
        String baseString = baseBuilder.toString();

        SpannableString siteLinks = new SpannableString(baseString);

        int searchFrom = 0;
        for (com.mivevex.tellato.band.data.BandSite bandSite : bandInfo.getSites()) {
            int startIndex = baseString.indexOf(bandSite.getTitle().replaceAll(" ", "\u00A0"), searchFrom);
            int endIndex = startIndex + bandSite.getTitle().length();
            searchFrom = endIndex;
            BandSiteLinkSpan span = new BandSiteLinkSpan(bandSite.getUrl(), color, underline);
            siteLinks.setSpan(span, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return siteLinks;
    }


    ///////////////////////////////////////////////////////////////////////////
    // LOGIC
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void updateDrawState(TextPaint ds) {
        // Replaces the link color and underline the theme would apply with the values chosen when
        // the span was built.
        ds.setColor(color);
        ds.setUnderlineText(underline);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: URLSpan's own data first, then color as an
        // int, then underline as 1 or 0; reading in another order would mix up the values.
        super.writeToParcel(dest, flags);
        dest.writeInt(color);
        dest.writeInt(underline ? 1 : 0);
    }


    /**
     * Rebuilds a span written by writeToParcel; CREATOR calls this.
     */
    public BandSiteLinkSpan(Parcel in) {
        super(in);
        this.color = in.readInt();
        this.underline = in.readInt() == 1;
    }

    public BandSiteLinkSpan(String url, int color, boolean underline) {
        super(url);
        this.color = color;
        this.underline = underline;
    }

}
