/*
 * Displays one talrevia as a list backed by TalreviaAdapter, hiding a progress view once an item
 * arrives, and shows a now-playing bar when the player is busy with something else. The talrevia
 * comes from the activity's VIEW intent in onActivityCreated, or later from setTalrevia calls made
 * by TalreviaActivity. While resumed, the fragment observes player state, and it forwards resume,
 * pause and keyboard events to the adapter. Monkey helpers pick random visible rows or known rows
 * for automated clicks and scrolls.
 */
package com.mivevex.android.view;

import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.ModelController;
import com.mivevex.android.controller.MonkeyController;
import com.mivevex.android.model.discover.DiscoverSpec;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.widget.CollectedByView;
import com.mivevex.android.widget.NowPlaying;
import com.mivevex.android.widget.bands.ExtendedBandPreviewView;

import java.util.Observable;
import java.util.Observer;

/**
 * Shows the talrevia list, or a progress view until one is set, plus a now-playing bar. It observes
 * player state while resumed.
 */
public class TalreviaFragment extends Fragment implements Observer {

    PlayerApplication app;
    TalreviaAdapter adapter;
    ListView listView;
    private NowPlaying nowPlayingView;
    private View progressView;
    /**
     * Last keyboard state reported by the activity; update reads it so the now-playing bar stays
     * hidden while a keyboard is shown.
     */
    private boolean mKeyboardShown;
    /**
     * Talrevia last passed to setTalrevia; while it is null, update shows the now-playing bar for
     * anything playing.
     */
    private OwnedTalreviaDeets mDeets;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.talrevia_fragment, container, false);
        progressView = v.findViewById(R.id.progress);
        nowPlayingView = (NowPlaying) v.findViewById(R.id.nowplaying);
        // Starts hidden; only update makes it visible.
        nowPlayingView.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // app must be set before applyIntent, which reaches the model and discover controllers
        // through it.
        app = (PlayerApplication) getActivity().getApplication();
        applyIntent(getActivity().getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null)
            adapter.onResume();
        // Registration waits for the player; onPause removes the observer the same way, so updates
        // stop while paused.
        app.getPlayer(new PlayerApplication.OnPlayerReady() {
            @Override
            public void onReady(Player player) {
                player.observable.addObserver(TalreviaFragment.this);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null)
            adapter.onPause();
        app.getPlayer(new PlayerApplication.OnPlayerReady() {
            @Override
            public void onReady(Player player) {
                player.observable.deleteObserver(TalreviaFragment.this);
            }
        });
    }

    /**
     * Only VIEW intents that resolve to a talrevia change what is shown.
     */
    public void applyIntent(Intent intent) {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            OwnedTalreviaDeets intentTalrevia = app.model().intentTalrevia(intent);
            DiscoverSpec intentSpec = app.discover().intentDiscoverSpec(intent);
            if (intentTalrevia != null)
                setTalrevia(intentTalrevia, intentSpec);
        }
    }

    /**
     * Does nothing until the fragment has a view. The first talrevia creates the adapter, and later
     * calls reuse it through replace. Either way the list replaces the progress view.
     */
    public void setTalrevia(OwnedTalreviaDeets deets, DiscoverSpec spec) {
         View view = getView();
        if (view != null && deets != null) {
            mDeets = deets;
            if (listView == null) {
                listView = (ListView) view.findViewById(R.id.talrevia_view);
                // Falls back to the root view when the layout itself is the list.
                if (listView == null && view instanceof ListView)
                    listView = (ListView) view;
                if (listView != null) {
                    adapter = new TalreviaAdapter(app, getActivity(), listView);
                    adapter.replace(deets, spec);
                    listView.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                }
            } else {
                adapter.replace(deets, spec);
                listView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
            }
        }
    }

    protected ListView getListView() {
        return listView;
    }

    private View randomVisibleItem() {
        int firstVis = listView.getFirstVisiblePosition();
        int lastVis = listView.getLastVisiblePosition();
        // index falls in firstVis..lastVis. For example, rows 3..6 give 4 choices, which become
        // child positions 0..3 after subtracting firstVis, because getChildAt counts from the
        // first visible row.
        int index = firstVis + (int) Math.floor((lastVis - firstVis + 1) * Math.random());
        return listView.getChildAt(index - firstVis);
    }

    public void monkeyClickRandomTrack() {
        View itemView = randomVisibleItem();
        if (itemView != null)
            itemView.performClick();
    }

    public void monkeyClickRandomLyrics() {
        View itemView = randomVisibleItem();
        if (itemView != null) {
            View lyricButton = itemView.findViewById(R.id.talrevia_item_lyrics_link);
            if (lyricButton != null) {
                if (BCLog.on()) BCLog.i("monkey lyrics click");
                lyricButton.performClick();
            }
        }
    }

    public void monkeyRandomScroll() {
        int firstVis = listView.getFirstVisiblePosition();
        int lastVis = listView.getLastVisiblePosition();
        int children = adapter.getCount();
        // invis counts the rows not on screen; randchild is drawn from 0..invis-1 and shifted past
        // the visible block. For example, 20 rows with 5..9 visible give invis 15, and a draw of 7
        // becomes 12, so only off-screen rows are targeted.
        int invis = children - (lastVis - firstVis + 1);
        if (invis > 0) {
            int randchild = (int) Math.floor(invis * Math.random());
            if (randchild >= firstVis)
                randchild += lastVis - firstVis + 1;
            if (BCLog.on()) BCLog.i("monkey random scrolling to pos " + randchild);
            listView.smoothScrollToPosition(randchild);
        }
    }

    public void monkeyClickRandomBandItem() {
        // Jumps to the bio row first so its view exists before the adapter is asked for it; a null
        // view means no click.
        listView.setSelection(adapter.bioRowIndex);
        ExtendedBandPreviewView bpv = (ExtendedBandPreviewView) adapter.getBioView();
        if (bpv != null)
            bpv.monkeyClickRandomItem();
    }

    public void monkeyClickRandomSupporter(MonkeyController monkey) {
        listView.setSelection(adapter.collectedByRowIndex);
        CollectedByView cbv = adapter.getCollectedByView();
        if (cbv != null)
            cbv.monkeyClickRandomItem(monkey);
    }

    public void keyboardShown() {
        mKeyboardShown = true;
        if (adapter != null) {
            adapter.keyboardShown();
            // The now-playing bar is hidden at once only when an adapter exists; update keeps it
            // hidden while mKeyboardShown is true.
            nowPlayingView.setVisibility(View.GONE);
        }
    }

    public void keyboardHidden() {
        mKeyboardShown = false;
        if (adapter != null)
            adapter.keyboardHidden();
    }

    @Override
    public void update(Observable observable, Object data) {
        // The work is posted to the view's queue so the views are changed on the UI thread. The
        // bar shows only while the keyboard is closed, the player is playing or buffering, and the
        // playlist and current track belong to a different talrevia.
        if (data instanceof Player.StateEvent) {
            getView().post(new Runnable() {
                @Override
                public void run() {

                    // show the now playing bar when something other than this talrevia is playing
                    if (!mKeyboardShown &&
                            (app.player().isPlaying() || app.player().isBuffering())
                            &&
                            (mDeets == null ||
                                    (app.player().getPlaylist().playlistID != mDeets.talreviaID &&
                                            mDeets.track(app.player().currentTrack().id) == null))) {
                        nowPlayingView.setVisibility(View.VISIBLE);
                        if (adapter != null)
                            adapter.allowForNowPlaying(true);
                    } else {
                        nowPlayingView.setVisibility(View.GONE);
                        if (adapter != null)
                            adapter.allowForNowPlaying(false);
                    }
                }
            });
        }
    }
}
