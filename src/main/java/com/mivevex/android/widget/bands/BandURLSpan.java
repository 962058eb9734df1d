package com.mivevex.android.widget.bands;

import android.content.Context;
import android.os.Parcel;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.model.band.BandSite;

/**
 * URL span drawn in a fixed link color without underline.
 */
public class BandURLSpan extends URLSpan {

    private final int mLinkColor;

    public BandURLSpan(Parcel src, int linkColor) {
        super(src);

        mLinkColor = linkColor;
    }

    public BandURLSpan(String url, int linkColor) {
        super(url);

        mLinkColor = linkColor;
    }
    
    /**
     * Does not call super, so the color is always mLinkColor and the text is never underlined.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mLinkColor);
        ds.setUnderlineText(false);
    }
    
    /**
     * Formats a band's sites as a single row of links.
     */
    public static CharSequence renderSites(Context context, BandFull deets) {
        // Titles are joined by three spaces. Spaces inside a title become no-break spaces, so line
        // wrapping falls only between titles.
        final String kPlaceHolder = "   ";
        final String kDisplaySpace = "\u00a0";
        
        StringBuilder builder = new StringBuilder();
        
        boolean firstTime = true;
        
        // An empty site list yields empty text with no spans.
        for(BandSite site : deets.getSites()) {
            if(!firstTime) {
                builder.append(kPlaceHolder);
            }
            firstTime = false;
            builder.append(site.getTitle().replaceAll(" ", kDisplaySpace));
        }

        String text = builder.toString();
        SpannableString spannableString = new SpannableString(text);
        
        int linkColor = context.getResources().getColor(R.color.bcLink);
        
        int searchFrom = 0;
        for(BandSite site : deets.getSites()) {
            String urlText = site.getTitle().replaceAll(" ", kDisplaySpace);
            // Each space is replaced by one no-break space, so the length is unchanged and the
            // plain title length ends the span. For example, "Home Page" and "Shop" give spans 0–9
            // and 12–16. The search starts after the previous title, so equal or contained titles
            // each get their own text.
            int offset = text.indexOf(urlText, searchFrom);
            searchFrom = offset + site.getTitle().length();
            URLSpan urlSpan = new BandURLSpan(site.getUrl(), linkColor);
            spannableString.setSpan(urlSpan, offset, offset + site.getTitle().length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        return spannableString;
    }

}
