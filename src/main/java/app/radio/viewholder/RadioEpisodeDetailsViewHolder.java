/*
 * Fills an episode details row with a formatted date, the description and the image credits, and
 * clears all three when no details are given.
 */
package app.radio.viewholder;

import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.tellato.radio.data.RadioEpisodeDetails;

public class RadioEpisodeDetailsViewHolder extends RecyclerView.ViewHolder {
    public RadioEpisodeDetailsViewHolder(View itemView) {
        super(itemView);
    }

    public void bindDetails(RadioEpisodeDetails details) {
        TextView date = (TextView) itemView.findViewById(R.id.date);
        TextView detailView = (TextView) itemView.findViewById(R.id.details);
        TextView credits = (TextView) itemView.findViewById(R.id.credits);

        // Clearing matters for recycled rows, which would otherwise keep the previous episode's
        // text.
        if (details == null) {
            date.setText(null);
            detailView.setText(null);
            credits.setText(null);
            return;
        }

        // Seconds are multiplied by 1000 because DateUtils expects epoch milliseconds. The flags
        // show the day, an abbreviated month and the year.
        date.setText(
                DateUtils.formatDateTime(
                        itemView.getContext(),
                        details.getDateSeconds() * 1000,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH
                )
        );
        detailView.setText(details.getDescription());

        // The HTML caption is parsed and then flattened with toString, so the markup is dropped
        // and only plain text is shown.
        credits.setText(Html.fromHtml(details.getImageCaptionHtml()).toString());
    }
}
