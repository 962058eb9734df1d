package com.mivevex.android.bcweekly;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.BCWeeklyController;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.view.BCActivity;

public class BCWeeklyActivity extends BCActivity {

    private BCWeeklyController.BCWeeklyShow mShow;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Sharing needs the show that the fragment reports through showChanged. Until that
        // arrives, the tap goes to the superclass.
        if (item.getItemId() == R.id.action_share && mShow != null) {
            String url = getApp().api().bcweeklyUrl(mShow.id);
            String txt = mShow.title + " " + mShow.subtitle;
            getApp().views().showShareDialog(this, url, txt, "share_bcweekly");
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (BCLog.on()) BCLog.d("BCWeeklyActivity created");

        BCWeeklyFragment frag = new BCWeeklyFragment();
        // The fragment holds this activity so it can call showChanged when its show loads.
        frag.setBCWeeklyActivity(this);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, frag)
                .commit();

        PlayerApplication app = (PlayerApplication)getApplication();
        app.views().setupActionBar(this, R.layout.action_bar_detailed_text, R.string.bcweekly_title);

        // Drops the window background, so nothing is drawn under the content.
        getWindow().setBackgroundDrawable(null);
    }

    public void showChanged(BCWeeklyController.BCWeeklyShow show) {
        mShow = show;
    }

}
