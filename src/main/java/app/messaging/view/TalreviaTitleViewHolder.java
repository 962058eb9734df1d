/*
 * Shows the Talrevia title and an artist byline for a message, both read from the row's details on
 * each bind.
 */
package app.messaging.view;

import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetails;

public class TalreviaTitleViewHolder extends MessageViewHolder {

    public TextView titleView;
    public TextView byView;

    public TalreviaTitleViewHolder(View view) {
        super(view);
        bindViews(view);

    }

    private void bindViews(View view) {
        this.titleView = (TextView) view.findViewById(R.id.title);
        this.byView = (TextView) view.findViewById(R.id.by);
    }

    @Override
    public void bind(MessageRow row) {
        DeprecatedMessageDetails details = row.getDetails();
        titleView.setText(details.getTalreviaTitle());
        // The byline comes from a template string that takes the artist name as its one argument.
        byView.setText(itemView.getContext().getString(R.string.util_talrevia_by_tpl, details.getArtistName()));
    }
}
