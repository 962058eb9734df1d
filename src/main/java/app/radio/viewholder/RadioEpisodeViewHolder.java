/*
 * Binds a row that shows up to two radio episodes side by side. Each episode has artwork, a date
 * and a click target tagged with its show id, which the shared click listener reads. The second
 * slot is hidden when there is no second episode, and monkey test events click one of the visible
 * slots.
 */
package app.radio.viewholder;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.tellato.radio.data.RadioEpisode;

import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;

public class RadioEpisodeViewHolder extends RecyclerView.ViewHolder implements MonkeyHandler {
    public RadioEpisodeViewHolder(View itemView) {
        super(itemView);
    }

    public void bindEpisodes(RadioEpisode first, RadioEpisode second, View.OnClickListener onClickListener) {
        final View firstShowView = itemView.findViewById(R.id.first_show);
        final View secondShowView = itemView.findViewById(R.id.second_show);

        firstShowView.setOnClickListener(onClickListener);
        firstShowView.setTag(R.id.radio_show_id, first.getShowId());
        // Artwork falls back to the v2 image id when the primary id is zero or negative, so an
        // episode with image id 0 loads its v2 image.
        Image.loadRadioImageInto((ImageView) itemView.findViewById(R.id.first_art), first.getImageId() > 0 ? first.getImageId() : first.getV2ImageId());

        ((TextView) itemView.findViewById(R.id.first_date)).setText(DateUtils.formatDateTime(itemView.getContext(), first.getDateSeconds() * 1000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));

        // Only the second episode may be null, since the first is dereferenced above. INVISIBLE,
        // not GONE, keeps the empty slot's space in the layout.
        if (second == null) {
            secondShowView.setVisibility(View.INVISIBLE);
            return;
        }

        secondShowView.setVisibility(View.VISIBLE);
        secondShowView.setOnClickListener(onClickListener);
        secondShowView.setTag(R.id.radio_show_id, second.getShowId());
        Image.loadRadioImageInto((ImageView) itemView.findViewById(R.id.second_art), second.getImageId() > 0 ? second.getImageId() : second.getV2ImageId());
        ((TextView) itemView.findViewById(R.id.second_date)).setText(DateUtils.formatDateTime(itemView.getContext(), second.getDateSeconds() * 1000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
    }

    @Override
    public void onMonkeyEvent(MonkeyMode monkeyMode) {
        // Clicks the second show when the random draw is 0 and that slot is visible. Otherwise,
        // including whenever the slot is hidden, the first show is clicked.
        if (monkeyMode.nextRandomInt(2) == 0 && itemView.findViewById(R.id.second_show).getVisibility() == View.VISIBLE) {
            itemView.findViewById(R.id.second_show).performClick();
        } else {
            itemView.findViewById(R.id.first_show).performClick();
        }
    }
}
