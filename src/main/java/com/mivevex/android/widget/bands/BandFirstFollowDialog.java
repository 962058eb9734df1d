/*
 * Fullscreen dialog that tells a fan they now follow a band. It fills the
 * band_first_follow_message string with the fan's email, the band name and its possessive form,
 * and turns "music feed" into a link to the feed. Both setBandDeets and onContentViewLoaded call
 * update, which renders only once a band is set and the content view exists, so either order
 * works.
 */
package com.mivevex.android.widget.bands;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.model.band.BandBasic;
import com.mivevex.android.util.Utils;
import com.mivevex.android.widget.FullscreenDialog;

import java.util.Set;

public class BandFirstFollowDialog extends FullscreenDialog {
    private final PlayerApplication mApp;
    
    private TextView mMessage;
    
    private BandBasic mDeets;
    
    public BandFirstFollowDialog(Context context) {
        super(context);
        
        mApp = (PlayerApplication)context.getApplicationContext();
    }

    public BandFirstFollowDialog(Context context, BandBasic deets) {
        super(context);
        
        mApp = (PlayerApplication)context.getApplicationContext();
        setBandDeets(deets);
    }

    @Override
    public int getContentViewResource() {
        return R.layout.band_first_follow_dialog;
    }

    @Override
    public void onContentViewLoaded() {
        mMessage = (TextView)findViewById(R.id.message);
        
        update();
    }
    
    public void update() {
        if(mDeets != null && isContentViewLoaded()) {
            
            String messageText = getContext().getResources().getString(R.string.band_first_follow_message);
            
            Set<String> emails = mApp.settings().getIdentityEmails();
            String email = "";
            // Takes whatever email the set's iterator yields first; with no emails the placeholder
            // becomes empty.
            for(String e : emails) {
                // just grab the first one
                email = e;
                break;
            }

            messageText = messageText.replace("{{fan_email}}", email);
            messageText = messageText.replace("{{artist_name}}", mDeets.getName());
            // "{{artist_name}}" is not a substring of "{{artist_name_possessive}}", so the earlier
            // replacement leaves the possessive placeholder intact.
            messageText = messageText.replace("{{artist_name_possessive}}", Utils.possessify(mDeets.getName()));
            
            // "music feed" links to the feed
            SpannableStringBuilder span = new SpannableStringBuilder(messageText);
            // The link covers the first "music feed" in the filled text; clicking dismisses the
            // dialog before opening the feed.
            span.setSpan(new ClickableSpan() {
                             @Override
                             public void onClick(View widget) {
                                 dismiss();
                                 mApp.views().showFeed(getContext());
                             }
                         },
                         messageText.indexOf("music feed"), messageText.indexOf("music feed") + "music feed".length(),
                         Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            mMessage.setLinkTextColor(getContext().getResources().getColor(R.color.bcLink));
            mMessage.setText(span);
            // LinkMovementMethod lets the text view pass taps to the clickable span; without it
            // the link would not respond.
            mMessage.setMovementMethod(LinkMovementMethod.getInstance());            

        }
    }

    public void setBandDeets(BandBasic deets) {
        mDeets = deets;
        
        // Runs again for each new band, so a dialog that is already showing refreshes its message.
        update();
    }

}
