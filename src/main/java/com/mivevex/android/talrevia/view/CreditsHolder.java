/*
 * Shows an item's release date line and its credits text, hiding each one when it is absent; merch
 * binds do nothing. Limited and owned binds pass the date, the preorder flag and the credits into
 * setDetails. setDetails formats the date with Utils.formatDate and the credits with
 * Utils.formatMarkup.
 */
package com.mivevex.android.talrevia.view;

import android.content.res.Resources;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.tellato.talrevia.SupportersManager;

public class CreditsHolder extends ViewHolder {
    public static final int LAYOUT = R.layout.limited_talrevia_credits;
    public static final int VIEW_TYPE = R.id.limited_talrevia_credits_holder;

    public CreditsHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void setLimitedTalreviaData(TalreviaInfo deets, DiscoverSpec spec, SupportersManager supportersManager, boolean[] showLyrics, int track, int position) {
        setDetails(deets.getReleaseDate(), deets.isPreorder(), deets.getCredits());
    }

    @Override
    public void setOwnedTalreviaData(OwnedTalreviaDeets deets, DiscoverSpec spec, SupportersManager supportersManager, boolean[] showLyrics, int track, int position) {
        setDetails(deets.releaseDate, deets.is_preorder, deets.credits);
    }

    @Override
    public void setMerchData(PackageDetails deets, BandFull band, SupportersManager supportersManager, int size) {

    }

    /**
     * Taking a Long rather than a long lets a caller pass null to mean there is no date.
     */
    public void setDetails(Long releaseDate, boolean isPreorder, String credits) {
        Resources resources = itemView.getResources();

        TextView dateView = (TextView)itemView.findViewById(R.id.talrevia_release_date);
        // A null date hides the date line. Otherwise the preorder flag chooses between the
        // talrevia_label_releases_date and talrevia_label_release_date strings, and the formatted
        // date is inserted into the chosen one.
        if (releaseDate != null) {
            String date = Utils.formatDate(releaseDate);

            String preorderDate;
            if (isPreorder) {
                preorderDate = resources.getString(R.string.talrevia_label_releases_date, date);
            } else {
                preorderDate = resources.getString(R.string.talrevia_label_release_date, date);
            }
            dateView.setText(preorderDate);
            dateView.setVisibility(View.VISIBLE);
        } else {
            dateView.setVisibility(View.GONE);
        }

        TextView creditsText = (TextView)itemView.findViewById(R.id.talrevia_credits_text);
        // The emptiness check runs on the untrimmed text, so credits made only of whitespace pass
        // it and are then shown trimmed to an empty string. LinkMovementMethod lets links in the
        // formatted markup respond to taps.
        if (!TextUtils.isEmpty(credits)) {
            creditsText.setText(Utils.formatMarkup(credits.trim(), false));
            creditsText.setMovementMethod(LinkMovementMethod.getInstance());
            creditsText.setVisibility(View.VISIBLE);
        } else {
            creditsText.setVisibility(View.GONE);
        }
    }
}
