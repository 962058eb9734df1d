/*
 * Shows a release date line and a credits block. Collection items supply a ready-made date string,
 * while unowned details supply a nullable timestamp that formatReleaseDate turns into a labelled
 * string. Both paths end in bindReleaseAndCredits, which hides whichever part is empty; package
 * binds leave the row untouched.
 */
package app.talrevia.holders;

import android.content.res.Resources;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;
import app.collectors.CollectorPager;

public class ReleaseInfoHolder extends BaseTalreviaViewHolder {
    public ReleaseInfoHolder(View holderView) {
        super(holderView);
    }

    @Override
    public void bindPackage(PackageDetails packageDetails, BandInfo bandInfo, CollectorPager pager, int position) {
    }

    @Override
    public void bindCollectionItem(CollectionItem item, DiscoverSpec spec, CollectorPager pager, int position) {
        bindReleaseAndCredits(item.getReleaseDateString(), item.getCredits());
    }

    @Override
    public void bindUnowned(UnownedTalreviaDetails details, DiscoverSpec spec, CollectorPager pager, int position) {
        bindReleaseAndCredits(formatReleaseDate(details.getReleaseDate(), details.isPreorder()), details.getCredits());
    }

    /**
     * A null date returns "", which bindReleaseAndCredits treats as empty and hides; otherwise the
     * formatted date is inserted into the preorder "releases" string resource or the plain
     * "release" one.
     */
    public final String formatReleaseDate(Long releaseDate, boolean isPreorder) {
        Resources resources = itemView.getResources();

        if (releaseDate == null) {
            return "";
        }

        String formattedReleaseDate = Utils.formatDate(releaseDate);
        if (isPreorder) {
            return resources.getString(R.string.talrevia_label_releases_date, formattedReleaseDate);
        }
        return resources.getString(R.string.talrevia_label_release_date, formattedReleaseDate);
    }

    /**
     * aboutText carries the credits here, shown in the credits view.
     */
    public void bindReleaseAndCredits(String releaseDate, String aboutText) {
        TextView releaseDateView = (TextView) itemView.findViewById(R.id.talrevia_release_date);

        // null and "" both hide the date view, and both branches set visibility so a recycled row
        // does not keep an old state.
        if (!TextUtils.isEmpty(releaseDate)) {
            releaseDateView.setText(releaseDate);
            releaseDateView.setVisibility(View.VISIBLE);
        } else {
            releaseDateView.setVisibility(View.GONE);
        }

        TextView aboutTextView = (TextView) itemView.findViewById(R.id.talrevia_credits_text);

        if (!TextUtils.isEmpty(aboutText)) {
            // Credits are trimmed before markup formatting so surrounding whitespace adds no blank
            // space, and LinkMovementMethod makes links in them tappable.
            aboutTextView.setText(Utils.formatMarkup(aboutText.trim(), false));
            aboutTextView.setMovementMethod(LinkMovementMethod.getInstance());
            aboutTextView.setVisibility(View.VISIBLE);
        } else {
            aboutTextView.setVisibility(View.GONE);
        }
    }
}
