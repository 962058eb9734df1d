/*
 * Fullscreen dialog that shows a message naming a band and the fan's primary email, in the
 * band_first_follow_dialog layout. The band can be given before or after the layout is inflated.
 * setBand stores the band and onContentReady finds the message view, and each then calls
 * refreshMessage. refreshMessage writes text only once both a band and the content exist.
 */
package app.band.ui;

import api.Controllers;

import android.content.Context;
import android.widget.TextView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.band.model.BandBasic;

import app.ui.base.FullscreenDialog;

public class BandFollowDialog extends FullscreenDialog {
    ///////////////////////////////////////////////////////////////////////////
    // VARIABLES & DEPENDENCIES
    ///////////////////////////////////////////////////////////////////////////

    /*
        Dependencies
     */
    public final TellaTo app;

    /*
        Variables
     */
    public BandBasic band;

    /*
        Views
     */
    public TextView messageView;

    ///////////////////////////////////////////////////////////////////////////
    // LIFECYCLE
    ///////////////////////////////////////////////////////////////////////////

    public BandFollowDialog(Context context, BandBasic band) {
        super(context);

        // This cast requires the application context to be a TellaTo.
        app = (TellaTo) context.getApplicationContext();
        // The content is not ready yet, so this only stores the band and onContentReady fills in
        // the text later.
        setBand(band);
    }

    @Override
    public int getLayoutId() {
        return R.layout.band_first_follow_dialog;
    }

    ///////////////////////////////////////////////////////////////////////////
    // HANDLERS
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onContentReady() {
        messageView = (TextView) findViewById(R.id.message);
        refreshMessage();
    }

    public void setBand(BandBasic band) {
        this.band = band;
        refreshMessage();
    }

    public void refreshMessage() {
        if (band != null && isContentReady()) {
            String email = Controllers.getBioController().getPrimaryEmail();
            // The format string takes the band name as its first argument and the email as its
            // second; the email is read from the stored bio settings at each refresh.
            String message = getContext().getResources().getString(R.string.band_first_follow_message, band.getName(), email);
            messageView.setText(message);
        }
    }
}
