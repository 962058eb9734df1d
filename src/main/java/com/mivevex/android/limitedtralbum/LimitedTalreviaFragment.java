/*
 * Shows a talrevia described by a VIEW intent as a list, with a progress view until its data
 * arrives and a now-playing bar that shows or hides with the player's state. onActivityCreated
 * passes the activity's intent to applyIntent. applyIntent finds the list view, creates the
 * adapter once and waits on a promise whose main-thread result goes to setTalrevia. setTalrevia
 * stores the info and spec, replaces the adapter contents and asks for band and collected-by data.
 * Between onResume and onPause the fragment observes the player, and each state event decides on
 * the UI thread whether the bar shows.
 */
package com.mivevex.android.limitedtralbum;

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
import com.mivevex.android.controller.MonkeyController;
import com.mivevex.android.model.discover.DiscoverSpec;
import com.mivevex.android.model.tralbuminfo.TalreviaInfo;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.CollectedByView;
import com.mivevex.android.widget.NowPlaying;
import com.mivevex.android.widget.bands.ExtendedBandPreviewView;

import java.util.Observable;
import java.util.Observer;

public class LimitedTalreviaFragment extends Fragment implements Observer {

    private View progressView;
    ListView listView;
    LimitedTalreviaAdapter mAdapter;
    private NowPlaying nowPlayingView;

    private TalreviaInfo mTalreviaInfo;
    PlayerApplication mApp;
    /**
     * The info last passed to setTalrevia, or null before the first load; update compares the
     * current playlist id and track against it.
     */
    private TalreviaInfo mDeets;
    private DiscoverSpec mDiscoverSpec;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.limited_talrevia_fragment, container, false);
        progressView = rootView.findViewById(R.id.progress);
        nowPlayingView = (NowPlaying) rootView.findViewById(R.id.nowplaying);
        // Hidden from the start; update shows it only after a player state event.
        nowPlayingView.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mApp has to be set here, because applyIntent and onResume both use it and the fragment
        // lifecycle runs onActivityCreated before onResume.
        mApp = (PlayerApplication) getActivity().getApplication();
        applyIntent(getActivity().getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter stays null until applyIntent has found a list view.
        if (mAdapter != null) {
            mAdapter.onResume();
        }
        // Registration happens inside the ready callback, and onPause removes the observer the
        // same way, so player events arrive only while the fragment is resumed.
        mApp.getPlayer(new PlayerApplication.OnPlayerReady() {
            @Override
            public void onReady(Player player) {
                player.observable.addObserver(LimitedTalreviaFragment.this);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdapter != null) {
            mAdapter.onPause();
        }
        mApp.getPlayer(new PlayerApplication.OnPlayerReady() {
            @Override
            public void onReady(Player player) {
                player.observable.deleteObserver(LimitedTalreviaFragment.this);
            }
        });
    }

    public void applyIntent(Intent intent) {
        // Only VIEW intents load anything; any other intent leaves the views as they are.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Promise<TalreviaInfo> promise = mApp.talreviaInfo().intentTalreviaInfo(intent);
            final DiscoverSpec spec = mApp.discover().intentDiscoverSpec(intent);
            if (promise != null) {

                final View view = getView();
                if (view != null) {
                    // The list view and adapter are set up only on the first call; later calls
                    // reuse them and pass their own spec through setTalrevia instead.
                    if (listView == null) {
                        listView = (ListView) view.findViewById(R.id.talrevia_view);
                        // Fallback for a layout whose root is itself the list.
                        if (listView == null && view instanceof ListView) {
                            listView = (ListView) view;
                        }

                        if (listView != null) {
                            mAdapter = new LimitedTalreviaAdapter(mApp, getActivity(), listView, spec);
                            // The list stays hidden until data arrives, so only the progress view
                            // shows.
                            listView.setVisibility(View.GONE);
                        }
                    }

                    progressView.setVisibility(View.VISIBLE);
                    promise.done(new Promise.MainThreadDoneListener<TalreviaInfo>() {
                        @Override
                        public void onPromiseDoneMain(TalreviaInfo data) {
                            // A null result leaves the progress view showing and the list hidden.
                            if (data != null) {
                                setTalrevia(data, spec);

                                progressView.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Does nothing without a view or data; otherwise it relies on applyIntent having created
     * mAdapter. The return values of the band and collected-by calls are not kept here.
     */
    public void setTalrevia(TalreviaInfo deets, DiscoverSpec spec) {
        final View view = getView();
        if (view != null && deets != null) {
            mDeets = deets;
            mDiscoverSpec = spec;
            mAdapter.replace(deets, spec);

            mApp.bands().getBand(deets.getBandId());
            mApp.collectedBy().getCollectedByDeetsAsync(deets.getTalreviaType(), deets.getTalreviaId(), null);

        }
    }

    protected ListView getListView() {
        return listView;
    }

    public void monkeyPlayPauseClick() {
        if (mAdapter != null) {
            mAdapter.monkeyClickPlayPause();
        }
    }

    public void monkeyRandomScroll() {
        if (listView != null && mAdapter != null) {
            // Math.random() is in [0, 1), so the target is 0 to count - 1; with 10 rows and 0.73
            // it scrolls to row 7, and with 0 rows to row 0.
            listView.smoothScrollToPosition((int) (Math.random() * mAdapter.getCount()));
        }
    }

    public void monkeyClickRandomBandItem() {
        // Unlike the two methods above, this one needs listView and mAdapter set. It selects the
        // bio row before clicking inside it.
        listView.setSelection(mAdapter.getBioRowIndex());

        ExtendedBandPreviewView bpv = mAdapter.getBioView();
        if (bpv != null) {
            bpv.monkeyClickRandomItem();
        }
    }

    public void monkeyClickRandomSupporter(MonkeyController monkey) {
        listView.setSelection(mAdapter.getCollectedByIndex());

        CollectedByView cbv = mAdapter.getCollectedByView();
        if (cbv != null) {
            cbv.monkeyClickRandomItem(monkey);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only player StateEvents matter. The work is posted to the view so it runs on the UI
        // thread, which needs getView() to be non-null.
        if (data instanceof Player.StateEvent) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    // hide the nowplaying bar when nothing plays or this talrevia is the one playing:
                    if (!mApp.player().isPlaying() && !mApp.player().isBuffering()
                        || mDeets != null &&
                            (mApp.player().getPlaylist().playlistID == mDeets.getTalreviaId() ||
                        mDeets.getTrack(mApp.player().currentTrack().id) != null)) {
                        // Hidden when nothing plays, or when the playlist id equals this talrevia's
                        // id, or when the current track belongs to it.
                        nowPlayingView.setVisibility(View.GONE);
                        if (mAdapter != null) {
                            mAdapter.setAllowForNowPlaying(false);
                        }
                    } else {
                        // Something else is playing, so the bar shows and the adapter is allowed
                        // now-playing display.
                        nowPlayingView.setVisibility(View.VISIBLE);
                        if (mAdapter != null) {
                            mAdapter.setAllowForNowPlaying(true);
                        }
                    }
                }
            });
        }
    }
}
