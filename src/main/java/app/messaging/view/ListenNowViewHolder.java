/*
 * Adds a listen-now button to a message; the button opens the message's Talrevia and plays it from
 * the featured track. bind only stores the row's details for the button's handler to read, so bind
 * must run before a tap.
 */
package app.messaging.view;

import android.view.View;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetails;

public class ListenNowViewHolder extends MessageViewHolder {
    public DeprecatedMessageDetails details;

    public ListenNowViewHolder(View itemView) {
        super(itemView);
        bindClickListener(itemView);
    }

    private void bindClickListener(View v) {
        v.findViewById(R.id.listen_now_button).setOnClickListener(c -> listenNow(c));
    }

    @Override
    public void bind(MessageRow row) {
        this.details = row.getDetails();
    }

    public void listenNow(View view) {
        TellaTo.getInstance().newTalreviaLauncher(details.getTalreviaType(), details.getTalreviaId())
                .setInitialTrackId(details.getFeaturedTrackId())
                .setPlay(true)
                .launch();
    }
}
