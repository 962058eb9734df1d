/*
 * Hosts a RadioFragment that fills the content area, hands that fragment a reference to this
 * activity, and offers a share action for the show most recently passed to showChanged.
 */
package com.mivevex.android.bcweekly;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.ui.common.TrackingActivity;
import api.Controllers;
import app.radio.RadioFragment;
import app.radio2.RadioController;
import com.mivevex.android.R;
import com.mivevex.android.util.BCLog;
import com.mivevex.tellato.radio.data.RadioEpisodeDetails;

public class BCWeeklyActivity extends TrackingActivity {

    private RadioEpisodeDetails mShow;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Share is handled only once showChanged has supplied a show; it shares the show's stream
        // URL together with its title and subtitle joined by a space, and every other item goes to
        // the superclass.
        if (item.getItemId() == R.id.action_share && mShow != null) {
            String url = RadioController.getInstance().getStreamUrl(mShow.getShowId()).toString();
            String txt = mShow.getTitle() + " " + mShow.getSubtitle();
            Controllers.getViewUtils().startShare(this, url, txt, "share_bcweekly");
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.share_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (BCLog.on()) BCLog.d("BCWeeklyActivity created");

        RadioFragment frag = new RadioFragment();
        // Gives the fragment a reference to this activity; mShow stays null, and share stays
        // inactive, until showChanged is called.
        frag.setBCWeeklyActivity(this);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, frag)
                .commit();

        Controllers.getViewUtils().setupActionBarRes(this, R.layout.action_bar_detailed_text, R.string.bcweekly_title);

        getWindow().setBackgroundDrawable(null);
    }

    public void showChanged(RadioEpisodeDetails show) {
        mShow = show;
    }

}
