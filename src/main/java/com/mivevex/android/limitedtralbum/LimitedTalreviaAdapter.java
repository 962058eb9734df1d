/*
 * Shows one album or track page as a list whose rows are a player/cover box, track rows, an about
 * text, credits, supporters, tags, an artist bio and an optional follow box. replace() stores new
 * page data and calls resetIndexes(), which lays the row sections out in order; replace() then
 * moves the later sections up when sections are empty. getItemViewType() maps a list position back
 * to its section, and getView() sends it to the matching render method. Each row's widgets are
 * rebuilt from the stored data on every bind. The adapter also observes the Player, so when the
 * playing track changes, the bold title moves to the right track row.
 */
package com.mivevex.android.limitedtralbum;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.android.Constants;
import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.band.NuBandActivity;
import com.mivevex.android.discover.GenreColors;
import com.mivevex.android.model.band.BandFull;
import com.mivevex.android.model.discover.DiscoverSpec;
import com.mivevex.android.model.tralbuminfo.TalreviaInfo;
import com.mivevex.android.model.tralbuminfo.TalreviaTrack;
import com.mivevex.android.network.ImageCache;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.FeedUtils;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.Utils;
import com.mivevex.android.view.BCActivity;
import com.mivevex.android.widget.CollectedByView;
import com.mivevex.android.widget.DisableableScroller;
import com.mivevex.android.widget.FollowButton;
import com.mivevex.android.widget.LegalListFooter;
import com.mivevex.android.widget.LimitedTalreviaPlayerView;
import com.mivevex.android.widget.ScrollingBackgroundListView;
import com.mivevex.android.widget.TagsLayout;
import com.mivevex.android.widget.bands.BandPreviewView;
import com.mivevex.android.widget.bands.DiscographyRowTag;
import com.mivevex.android.widget.bands.ExtendedBandPreviewView;
import com.mivevex.android.widget.purchasing.BuyButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * List adapter for the page and observer of player state. Sections are found by their stored index
 * fields rather than by a list of items, so those fields must be recomputed (replace()) whenever
 * the page data changes.
 */
public class LimitedTalreviaAdapter extends BaseAdapter implements Observer {
    /**
     * View-type ids returned by getItemViewType(); each must stay below getViewTypeCount(), which
     * returns 9, so that recycled views are sorted into the right pool.
     */
    private static final int COVER_VIEW_TYPE = 0;
    private static final int ABOUT_VIEW_TYPE = 2;
    private static final int BIO_VIEW_TYPE = 3;
    private static final int SUPPORTED_BY_VIEW_TYPE = 4;
    private static final int CREDITS_VIEW_TYPE = 5;
    private static final int TRACK_LIST_VIEW_TYPE = 6;

    private static final int TAGS_VIEW_TYPE = 7;

    private static final int DISCOVER_FOLLOW_VIEW_TYPE = 8;

    /**
     * Footer row added to the ListView, outside the adapter's own count; setAllowForNowPlaying()
     * changes its bottom padding.
     */
    private final LegalListFooter mLegalListFooter;

    /**
     * Widgets captured while rows are rendered, so the getters and monkeyClickPlayPause() can
     * reach them; each stays null until its row has been bound at least once.
     */
    private ExtendedBandPreviewView mBioView;
    private CollectedByView mCollectedByView;
    private LimitedTalreviaPlayerView mPlayerView;

    // state
    private int mPlayerBoxIndex;
    /**
     * Row positions of each section, set by resetIndexes() and shifted by replace(). Sections that
     * are hidden get an index that can never match a position, such as Integer.MAX_VALUE or a
     * negative value.
     */
    private int mTrackListStartIndex;
    private int mTrackListEndIndex;
    private int mAboutIndex;
    private int mBandBioIndex;

    private int mTagsIndex;
    private int mCreditsIndex;
    private int mSupportedByIndex;
    private int mDiscoverFollowIndex;
    private int mCount;

    /**
     * Which optional sections replace() decided to keep for the current data.
     */
    private boolean mDisplayingAbout = true;
    private boolean mDisplayingCredits = true;
    private boolean mDisplayingTrackList = true;
    /**
     * One flag per track, by track index, recording whether that track's lyrics are expanded;
     * rebuilt with every replace() so its size matches the track array.
     */
    private List<Boolean> lyricsStates;

    // other objects
    private final LayoutInflater mLayoutInflater;
    private final Activity mActivity;
    private final PlayerApplication mApp;
    private final ListView mListView;
    /**
     * Spec passed to the constructor; only its presence is checked, to pick the analytics event
     * names on the cover row.
     */
    private final DiscoverSpec mSpec;
    /**
     * Current page data; getCount() reports no rows while it is null.
     */
    private TalreviaInfo mDeets;
    /**
     * Spec given with each replace(); it decides whether the follow row exists and gives that
     * row's genre colour.
     */
    private DiscoverSpec mDiscoverSpec;

    /**
     * Read once at construction; when true, the supporters row is replaced by a placeholder.
     */
    private boolean mLimitedNavigation;

    public LimitedTalreviaAdapter(PlayerApplication app, Activity activity, ListView listView, DiscoverSpec spec) {
        mApp = app;
        mActivity = activity;
        mListView = listView;
        mSpec = spec;
        // The listener is an instance field initialiser, so it is already assigned by the time the
        // constructor body runs.
        mListView.setOnItemClickListener(clickListener);
        mLayoutInflater = LayoutInflater.from(activity);
        // mDeets is still null here, so this only sets the fixed positions; getCount() stays 0
        // until replace() is called.
        resetIndexes();



        // The footer is added before setAdapter(), the order older platform ListViews require for
        // header and footer views.
        mLegalListFooter = new LegalListFooter(activity);
        mListView.addFooterView(mLegalListFooter);

        mListView.setAdapter(this);

        mLimitedNavigation = BCActivity.shouldLimitForwardNavigation();

        // The player as it is before the asynchronous request, used below to tell whether the
        // player had to be created.
        final Player oldP = app.player();
        app.getPlayer(new PlayerApplication.OnPlayerReady() {
            @Override
            public void onReady(Player player) {
                // java.util.Observable ignores adding an observer it already holds, so this and
                // onResume() do not register the adapter twice.
                player.observable.addObserver(LimitedTalreviaAdapter.this);
                // re-render once a player exists, if it was missing when constructed
                if (oldP == null && mDeets != null)
                    replace(mDeets, mDiscoverSpec);
            }
        });
    }

    @Override
    public int getCount() {
        // While no data is loaded the list is empty, even though resetIndexes() has already given
        // mCount a value.
        return mDeets == null ? 0 : mCount;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Track rows are numbered from the start of their section; for example position 3 with
        // mTrackListStartIndex 1 renders track index 2.
        int dataType = getItemViewType(position);

        if (dataType == COVER_VIEW_TYPE) {
            convertView = renderCoverView(convertView, parent);
        } else if (dataType == ABOUT_VIEW_TYPE) {
            convertView = renderAboutView(convertView, parent);
        } else if (dataType == TRACK_LIST_VIEW_TYPE) {
            convertView = renderTrackListView(position - mTrackListStartIndex, convertView, parent);
        } else if (dataType == CREDITS_VIEW_TYPE) {
            convertView = renderCreditsView(convertView, parent);
        } else if (dataType == SUPPORTED_BY_VIEW_TYPE) {
            convertView = renderSupportedByView(convertView, parent);
        } else if(dataType == TAGS_VIEW_TYPE) {
            convertView = renderTagsView(convertView, parent);
        } else if (dataType == BIO_VIEW_TYPE) {
            convertView = renderBioView(convertView, parent);
        } else if (dataType == DISCOVER_FOLLOW_VIEW_TYPE) {
            convertView = renderDiscoverFollow(convertView, parent);
        }

        return convertView;
    }

    /**
     * Binds the follow box; the presented event is recorded only when a new view is inflated, not
     * when a recycled one is bound again.
     */
    private View renderDiscoverFollow(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.limited_talrevia_discover_follow, parent, false);

            mApp.stats().recordEvent("discover_follow_presented");
        }

        View container = convertView.findViewById(R.id.discover_follow_container);
        // Uses mDiscoverSpec, which is set by replace(); this row exists only when that spec was
        // non-null and followable.
        container.setBackgroundColor(GenreColors.lookup(mDiscoverSpec.mGenre, 'o'));

        FollowButton fb = (FollowButton) convertView.findViewById(R.id.discover_follow_button);
        fb.setFollowable(mApp.discover().getFollowableSpec(mDiscoverSpec));
        fb.update();

        return convertView;
    }

    private View renderTagsView(View convertView, ViewGroup parent) {
        View cellView = convertView;

        if (cellView == null)
            cellView = mLayoutInflater.inflate(R.layout.limited_talrevia_tags_view, parent, false);

        // Tags come straight from the page data on each bind, so a recycled tags row shows the
        // current page.
        TagsLayout tagsLayout = (TagsLayout) cellView.findViewById(R.id.tags_layout);
        tagsLayout.setTags(mDeets.getTags());
        tagsLayout.setTapEvent("discover_limited_talrevia_tag_tap");

        return cellView;
    }

    /**
     * Binds the cover/player box and keeps a reference to it for monkeyClickPlayPause().
     */
    private View renderCoverView(View convertView, ViewGroup parent) {
        View cellView = convertView;

        if (cellView == null)
            cellView = mLayoutInflater.inflate(R.layout.limited_talrevia_player_view_item, parent, false);

        mPlayerView = ((LimitedTalreviaPlayerView) cellView);
        mPlayerView.setTalreviaInfo(mDeets);
        // Picks between two sets of analytics event names, depending on whether the adapter was
        // built with a spec.
        if (mSpec == null) {
            mPlayerView.setClickEvents("limited_talrevia_wishlist", "limited_talrevia_buy", "limited_talrevia_play");
        } else {
            mPlayerView.setClickEvents("discover_wishlist", "discover_buy", "limited_talrevia_play");
        }

        // Assumes the ListView also implements DisableableScroller, so the player widget can stop
        // the list from scrolling while it handles a gesture.
        mPlayerView.setDisableVerticalScrollParent((DisableableScroller) mListView);

        return cellView;
    }

    private View renderAboutView(View convertView, ViewGroup parent) {
        View cellView = convertView;
        if (cellView == null) {
            cellView = mLayoutInflater.inflate(R.layout.limited_talrevia_about, parent, false);
        }

        TextView aboutText = (TextView) cellView.findViewById(R.id.talrevia_about_text);

        // A blank or whitespace-only about text hides the row. In practice replace() already drops
        // the section in that case, so this mainly matters for recycled views.
        if ((mDeets.getAbout() != null) && (!mDeets.getAbout().trim().isEmpty())) {
            aboutText.setText(FeedUtils.linkifyText(mDeets.getAbout(), false));
            aboutText.setMovementMethod(LinkMovementMethod.getInstance());
            cellView.setVisibility(View.VISIBLE);
        } else {
            cellView.setVisibility(View.GONE);
        }

        return cellView;
    }

    /**
     * Binds one track row. trackIndex indexes mDeets.getTracks() and lyricsStates, and the row is
     * tagged with the track id so that clicks and player updates can find it.
     */
    private View renderTrackListView(final int trackIndex, View convertView, ViewGroup parent) {
        View cellView = convertView;

        if (cellView == null) {
            cellView = mLayoutInflater.inflate(R.layout.talrevia_tracklist_item_view, null);
        }

        // For an empty track array or the 't' page type, an empty placeholder View is returned
        // instead of the inflated row, and that placeholder has no track-id tag.
        if (mDeets.getTracks().length == 0 || mDeets.getTalreviaType() == 't') {
            // don't have track data. display blank view
            return new View(mActivity);
        } else {
            final TalreviaTrack track = mDeets.getTracks()[trackIndex];

            boolean isCurrentPlayerTrack = false;

            // Checks against the player's current track using the same source-type mapping ('a' to
            // 'l', otherwise 'm') as the click listener and playerStateEvent, so bolding agrees
            // with what clicking does.
            if ((mApp.player() != null) &&
                mApp.player().isCurrentTrack(mDeets.getTalreviaType() == 'a' ? 'l' : 'm', mDeets.getTalreviaId(),
                                             mDeets.getTalreviaType(),  mDeets.getTalreviaId(), track.trackId)) {
                isCurrentPlayerTrack = true;
            }

            String numberText = Long.toString(track.trackNum) + mApp.getString(R.string.util_list_number_terminator);
            mApp.views().setText(cellView, R.id.talrevia_item_number, numberText);

            TextView textView = (TextView) cellView.findViewById(R.id.talrevia_item_title);


            if (textView != null) {
                String title;

                // The artist is prefixed only when the track credits a band name different from
                // the page artist, for example "Guest - Song".
                if ((track.bandName != null) && (!track.bandName.equals(mDeets.getTalreviaArtist()))) {
                    title = track.bandName + " - " + track.title;
                } else {
                    title = track.title;
                }
                textView.setText(title);

                // The "playing" tag on the title is what playerStateEvent() looks for when it
                // clears the bold title from rows that are no longer current.
                if (isCurrentPlayerTrack) {
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setTag("playing");
                } else {
                    textView.setTypeface(null, Typeface.NORMAL);
                    textView.setTag(null);
                }

                if (BCLog.on()){
                    BCLog.i("renderTrack(): id: " + track.trackId + ", title: " + track.title + ", url: " + track.toPlayerTrack().audioURL + ", duration: " + track.duration);
                }
                // Faint text marks tracks that cannot be played now, either because they are not
                // streamable or because there is no network; the click listener shows a toast for
                // these same cases.
                if (!track.isStreamable || !mApp.network().isConnected()) {
                    textView.setTextColor(mActivity.getResources().getColor(R.color.listItemTextFaint));
                } else {
                    textView.setTextColor(mActivity.getResources().getColor(R.color.listItemText));
                }
            }

            // Non-streamable tracks show no duration.
            mApp.views().setText(cellView, R.id.talrevia_item_duration, !track.isStreamable ? "" : Utils.formatDuration(track.duration, false));

            //lyrics
            final TextView lyricsView = (TextView) cellView.findViewById(R.id.talrevia_item_lyrics);
            final View lyricsLink = cellView.findViewById(R.id.talrevia_item_lyrics_link);
            if (lyricsView != null) {
                // Tagging the lyrics view with its track id lets asynchronous lyric results check
                // that the recycled row still shows the same track.
                lyricsView.setTag(track.trackId);
                if (track.hasLyrics) {
                    lyricsLink.setVisibility(View.VISIBLE);
                    // Lyrics start collapsed on every bind and are shown again below only if this
                    // track was left expanded.
                    lyricsView.setText("");
                    lyricsView.setVisibility(View.GONE);

                    // Lyrics are requested by album when the track belongs to one (albumId > 0),
                    // otherwise by the track itself.
                    final char lyricsTalreviaType = (track.albumId > 0 ? 'a' : 't');
                    final long talreviaId = track.albumId > 0 ? track.albumId : track.trackId;

                    // Restores an expanded state after the row is recycled or scrolled back into
                    // view by fetching the lyrics again.
                    if (lyricsStates.get(trackIndex)) {
                        mApp.talreviaInfo().getTalreviaLyrics(lyricsTalreviaType, talreviaId, trackIndex)
                            .addSuccessListener(new Promise.MainThreadSuccessListener<String>() {
                                @Override
                                public void onSuccessOnMainThread(String words) {
                                    // Skips the result if the view has since been rebound to
                                    // another track.
                                    if (Long.valueOf(track.trackId).equals(lyricsView.getTag())) {
                                        lyricsView.setText(words);
                                        lyricsView.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                    }

                    // The link toggles the lyrics. Opening fetches them and records true once they
                    // arrive; closing hides them and records false right away.
                    lyricsLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (lyricsView.getVisibility() == View.GONE) {
                                mApp.talreviaInfo().getTalreviaLyrics(lyricsTalreviaType, talreviaId, trackIndex)
                                    .addSuccessListener(new Promise.MainThreadSuccessListener<String>() {
                                        @Override
                                        public void onSuccessOnMainThread(String words) {
                                            lyricsView.setText(words);
                                            lyricsView.setVisibility(View.VISIBLE);
                                            lyricsStates.set(trackIndex, true);
                                        }
                                    });
                            } else {
                                lyricsView.setVisibility(View.GONE);
                                lyricsStates.set(trackIndex, false);
                            }
                        }
                    });
                } else {
                    lyricsView.setText("");
                    lyricsView.setVisibility(View.GONE);
                    lyricsLink.setVisibility(View.GONE);
                }
            } else if (lyricsLink != null)
                lyricsLink.setVisibility(View.GONE);


            //buy button
            BuyButton buyButton = (BuyButton) cellView.findViewById(R.id.buy_track_button);
            if (buyButton != null) {
                // The track is the purchasable item and the page data its parent; the button is
                // shown only when the track's metadata says it can be bought.
                buyButton.setPurchasable(track, null);
                buyButton.setParentPurchasable(mDeets);
                if (track.getPurchasableMetadata().isPurchasable()) {
                    buyButton.setVisibility(View.VISIBLE);
                } else {
                    buyButton.setVisibility(View.GONE);
                }
            }

            //setup for display
            View progress = cellView.findViewById(R.id.talrevia_item_cache_progress);
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }

            // The plain tag is used by playerStateEvent() and findViewWithTag(); the keyed tag is
            // what the click listener reads to get the track id.
            cellView.setTag(track.trackId);
            cellView.setTag(R.id.item_tag_track_id, track.trackId);

            return cellView;
        }
    }

    /**
     * Binds the credits row: a release-date line and the credits text, each hidden when it has no
     * value.
     */
    private View renderCreditsView(View convertView, ViewGroup parent) {
        View cellView = convertView;
        if (cellView == null) {
            cellView = mLayoutInflater.inflate(R.layout.limited_talrevia_credits, parent, false);
        }


        TextView releaseView = (TextView) cellView.findViewById(R.id.talrevia_release_date);

        if (mDeets != null && mDeets.getReleaseDate() != null) {
            // The release date is compared in seconds with the current time; a future date picks
            // the upcoming-release label string instead of the past-release one.
            String releaseText = mActivity.getResources().getString(
                    (mDeets.getReleaseDate() > System.currentTimeMillis()/1000) ? R.string.talrevia_label_releases_date : R.string.talrevia_label_release_date);
            releaseText += " " + Utils.formatUTCDate(mDeets.getReleaseDate());
            releaseView.setText(releaseText);
            releaseView.setVisibility(View.VISIBLE);
        } else {
            releaseView.setVisibility(View.GONE);
        }


        final TextView creditsText = (TextView) cellView.findViewById(R.id.talrevia_credits_text);

        if ((mDeets.getCredits() != null) && (!mDeets.getCredits().trim().isEmpty())){
            // Credits are trimmed before they are linkified, so leading and trailing blank lines
            // do not show.
            creditsText.setText(FeedUtils.linkifyText(mDeets.getCredits().trim(), false));
            creditsText.setMovementMethod(LinkMovementMethod.getInstance());
            creditsText.setVisibility(View.VISIBLE);
        } else {
            creditsText.setVisibility(View.GONE);
        }

        return cellView;
    }

    /**
     * Binds the supporters (collectors) row, unless forward navigation is limited.
     */
    private View renderSupportedByView(View convertView, ViewGroup parent) {
        View cellView = convertView;

        if (cellView == null) {
            // With limited navigation, a new row is a placeholder: a warning view in development
            // builds, otherwise an empty View. A recycled row is returned as it is.
            if (mLimitedNavigation) {
                if (Constants.DEVELOPMENT) {
                    if (BCLog.on())
                        BCLog.i("LimitedTalrevia navigation has been limited: not showing supported-by view");

                    return BCActivity.makeLimitedNavWarning(mActivity);
                } else {
                    return new View(mActivity);
                }
            }

            cellView = mLayoutInflater.inflate(R.layout.talrevia_collected_by, parent, false);
        }
        else {
            if (mLimitedNavigation) {
                return cellView;
            }
        }

        // Show the fans who've collected this album
        mCollectedByView = (CollectedByView) cellView.findViewById(R.id.collected_by);
        // The collected-by widget is pointed at this page's type and id, with the current identity
        // as the viewing fan.
        mCollectedByView.setTalrevia(mDeets.getTalreviaType(), mDeets.getTalreviaId());
        mCollectedByView.setStoryFan(mApp.settings().getIdentityID());
        mCollectedByView.setViewFanEvent("supported_by_tap_limited_talrevia");
        mCollectedByView.setDisableVerticalScrollParent((DisableableScroller) mListView);

        return cellView;
    }


    /**
     * Binds the artist bio row. The preview stays hidden until the band details load, and is then
     * filled in and shown.
     */
    private View renderBioView(View convertView, ViewGroup parent) {
        View cellView = convertView;

        if (cellView == null) {
            cellView = mLayoutInflater.inflate(R.layout.talrevia_bio_view, parent, false);
        }
        cellView.setVisibility(View.VISIBLE);

        // Show the band info
        if (cellView.findViewById(R.id.band_preview) instanceof BandPreviewView) {
            // This cast assumes the band_preview view is an ExtendedBandPreviewView, although the
            // check above only tests for BandPreviewView.
            mBioView = (ExtendedBandPreviewView) cellView.findViewById(R.id.band_preview);
            mBioView.setDisableableScroller((ScrollingBackgroundListView) mListView);

            mBioView.setVisibility(View.GONE);

            mBioView.setOnClickedOwnTalreviaHandler(new ExtendedBandPreviewView.OnClickedOwnTalreviaHandler() {
                @Override
                public void onClickedOwnTalrevia() {
                    // Clicking the page's own release in the bio scrolls back to the top instead
                    // of navigating.
                    mListView.setSelection(0);
                }
            });

            // backToTheBand is true only when in-page navigation is enabled and the previous
            // activity was the band page, so the preview can go back there rather than open it
            // again.
            boolean backToTheBand = false;
            if ((DiscographyRowTag.INPAGE_TALREVIA_NAVIGATION) && (mActivity instanceof BCActivity)) {
                BCActivity bcActivity = (BCActivity) mActivity;
                if ((bcActivity.previousActivityClassName() != null) &&
                    bcActivity.previousActivityClassName().equals(NuBandActivity.class.getName())) {
                    backToTheBand = true;
                }
            }
            mBioView.setContainingTalreviaActivityInfo(mDeets.getTalreviaType(), mDeets.getTalreviaId(), backToTheBand);

            // The band is fetched on every bind. The result updates mBioView, which always refers
            // to the most recently bound bio view.
            mApp.bands().getBand(mDeets.getBand().getId()).addSuccessListener(new Promise.MainThreadSuccessListener<BandFull>() {
                    @Override
                    public void onSuccessOnMainThread(BandFull band) {
                        mBioView.setBand(band);
                        mBioView.setVisibility(View.VISIBLE);
                        mBioView.setFollowUnfollowEventNames("limited_talrevia_follow", "limited_talrevia_unfollow");
                        mBioView.setViewArtistEventName("limited_talrevia_view_artist");
                    }
                });
        }

        return cellView;
    }

    @Override
    public int getViewTypeCount() {
        // Type ids go up to 8, so 9 pools cover them all; id 1 is never returned.
        return 9;
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in this order, and any position that matches no section falls back to the
        // cover type.
        if (position == mPlayerBoxIndex) {
            return COVER_VIEW_TYPE;
        }

        // The range is inclusive; when it is empty (end below start) no position is a track row.
        if ((position >= mTrackListStartIndex) && (position <= mTrackListEndIndex)) {
            return TRACK_LIST_VIEW_TYPE;
        }

        if (position == mAboutIndex) {
            return ABOUT_VIEW_TYPE;
        }

        if (position == mBandBioIndex) {
            return BIO_VIEW_TYPE;
        }

        if (position == mSupportedByIndex) {
            return SUPPORTED_BY_VIEW_TYPE;
        }

        if (position == mCreditsIndex) {
            return CREDITS_VIEW_TYPE;
        }

        if(position == mTagsIndex) {
            return TAGS_VIEW_TYPE;
        }

        if (position == mDiscoverFollowIndex) {
            return DISCOVER_FOLLOW_VIEW_TYPE;
        }

        return COVER_VIEW_TYPE;
    }

    /**
     * Lays the sections out one after another with no gaps. For example, with 3 tracks: player 0,
     * tracks 1 to 3, about 4, credits 5, supporters 6, tags 7, bio 8, and count 9, or follow 9 and
     * count 10 when the spec is followable.
     */
    public void resetIndexes() {
        mPlayerBoxIndex = 0;

        if (mDeets != null) {
            mTrackListStartIndex = mPlayerBoxIndex + 1;
            // Zero tracks give end 0, which is below start 1, so the track section is empty.
            mTrackListEndIndex = (mTrackListStartIndex + mDeets.getTracks().length) - 1;
        }
        else {
            // Without data the start index keeps its previous value, and getCount() returns 0 in
            // any case.
            mTrackListEndIndex = 0;
        }

        mAboutIndex = mTrackListEndIndex + 1;
        mCreditsIndex = mAboutIndex + 1;
        mSupportedByIndex = mCreditsIndex + 1;
        mTagsIndex = mSupportedByIndex + 1;
        mBandBioIndex = mTagsIndex + 1;

        if (mDeets != null && mDiscoverSpec != null && mDiscoverSpec.isFollowable()) {
            mDiscoverFollowIndex = mBandBioIndex + 1;
            mCount = mDiscoverFollowIndex + 1;
        }
        else {
            // -1 never matches a list position, so the follow row is absent; replace() may lower
            // it further, and it stays negative.
            mDiscoverFollowIndex = -1;
            mCount = mBandBioIndex + 1;
        }

        notifyDataSetChanged();
    }

    /**
     * Installs new page data, lays out the rows again, resets lyric states and warms the image
     * caches. It scrolls to the top only when it replaces earlier data.
     */
    public void replace(final TalreviaInfo deets, DiscoverSpec spec) {
        TalreviaInfo oldDeets = mDeets;
        mDeets = deets;
        mDiscoverSpec = spec;

        // indexes are recomputed on every call, since the adjustments below start from fresh values
        resetIndexes();

        // Removes the about section and shifts every later section up by one. For example, with 3
        // tracks credits moves from 5 to 4 and count from 9 to 8.
        if ((mDeets.getAbout() == null) || (mDeets.getAbout().trim().isEmpty())) {
            mDisplayingAbout = false;
            mAboutIndex = Integer.MAX_VALUE;
            mCreditsIndex--;
            mSupportedByIndex--;
            mTagsIndex--;
            mBandBioIndex--;
            mDiscoverFollowIndex--;
            mCount--;
        } else {
            mDisplayingAbout = true;
        }

        // A single track does not get its own row, which leaves only the player box for it. For
        // example, one track gives end 0 (below start 1), about 1, credits 2 and count 6 when the
        // about section is present.
        if (mDeets.getTracks().length <= 1) {
            mDisplayingTrackList = false;
            if (mDeets.getTracks().length == 1) {
                mTrackListEndIndex--;
                if (mDisplayingAbout)
                    mAboutIndex--;
                mCreditsIndex--;
                mSupportedByIndex--;
                mTagsIndex--;
                mBandBioIndex--;
                mDiscoverFollowIndex--;
                mCount--;
            }
        } else {
            mDisplayingTrackList = true;
        }

        mDisplayingCredits = true;

        // One false entry per track, so every lyric section starts collapsed for new data.
        lyricsStates = new ArrayList<Boolean>(mDeets.getTracks().length);

        for (int i = 0; i < mDeets.getTracks().length; i++) {
            lyricsStates.add(false);
        }

        // Invalidated rather than changed, so the list drops its current rows after the layout has
        // shifted.
        notifyDataSetInvalidated();

        // Requests the band image, the identity image and the cover art from their named caches
        // ahead of time; the results are not used here, and each request is skipped when its id is
        // missing.
        ImageCache.getImageCachePromise("band_photos").addSuccessListener(new Promise.SuccessListener<ImageCache>() {
            @Override
            public void onSuccess(ImageCache imageCache) {
                if (deets.getBand().getImageId() != null) {
                    imageCache.getImage(deets.getBand().getImageId(), false, true);
                }
            }
        });

        ImageCache.getImageCachePromise("fan_photos").addSuccessListener(new Promise.SuccessListener<ImageCache>() {
            @Override
            public void onSuccess(ImageCache imageCache) {
                if (deets.getBand().getImageId() != null) {
                    imageCache.getImage(deets.getBand().getImageId(), true, false);
                }
                // Identity image ids of 0 or below are treated as missing.
                if (mApp.settings().getIdentityImageID() > 0)
                    imageCache.getImage(mApp.settings().getIdentityImageID(), true, false);
            }
        });

        ImageCache.getImageCachePromise("ephemeral_art").addSuccessListener(new Promise.SuccessListener<ImageCache>() {
            @Override
            public void onSuccess(ImageCache imageCache) {
                if (deets.getArtId() != null) {
                    imageCache.getImage(deets.getArtId(), true, false);
                }
            }
        });

        if (oldDeets != null)
            mListView.setSelection(0);
    }

    /**
     * Re-registers for player events after onPause() removed the adapter, and gives the nag dialog
     * this activity as its context.
     */
    public void onResume() {
        if (mApp.player() != null)
            mApp.player().observable.addObserver(this);

        mApp.talreviaInfo().setNagDialogContext(mActivity);
    }

    public void onPause() {
        if (mApp.player() != null)
            mApp.player().observable.deleteObserver(this);
    }

    /**
     * Clicking a track row pauses it if it is playing, resumes it if paused, and otherwise starts
     * the page's playlist at that track when it is streamable and the network is up. Rows without
     * a Long track-id tag are ignored.
     */
    protected AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (mDeets == null) {
                    return;
                }

                Object tag = v.getTag(R.id.item_tag_track_id);
                if (!(tag instanceof Long)) {
                    return;
                }

                long trackID = ((Long)tag).longValue();

                char sourceType;
                Player player = mApp.player();
                if (player == null) {
                    return;
                }

                sourceType = (mDeets.getTalreviaType() == 'a' ? 'l' : 'm');

                if (player.isPlayingTrack(sourceType, mDeets.getTalreviaId(), mDeets.getTalreviaType(), mDeets.getTalreviaId(), trackID)) {
                    player.pause();
                } else if (player.isPausedOnTrack(sourceType, mDeets.getTalreviaId(), mDeets.getTalreviaType(), mDeets.getTalreviaId(), trackID)) {
                    player.resume();
                } else {
                    // The track is looked up by id, not by position, because the list position
                    // also counts the rows above the tracks.
                    TalreviaTrack trk = mDeets.getTrack(trackID);
                    if (!trk.isStreamable) {
                        Toast.makeText(mActivity, mApp.getString(R.string.talrevia_warn_not_streamable), Toast.LENGTH_SHORT).show();
                    } else if (mApp.network().isConnected()) {
                        player.playPlaylist(sourceType, mDeets.getTalreviaId(), mDeets.getTalreviaType(), mDeets.getTalreviaId(), trackID);
                    } else {
                        Toast.makeText(mActivity, mApp.getString(R.string.talrevia_cant_stream_while_offline), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

    /**
     * Position of the bio row within the current layout.
     */
    public int getBioRowIndex() {
        return mBandBioIndex;
    }

    public ExtendedBandPreviewView getBioView() {
        return mBioView;
    }

    /**
     * Forwards to the player box, if its row has been rendered.
     */
    public void monkeyClickPlayPause() {
        if (mPlayerView != null) {
            mPlayerView.monkeyClickPlayPause();
        }
    }

    public CollectedByView getCollectedByView() {
        return mCollectedByView;
    }

    /**
     * Position of the supporters row within the current layout.
     */
    public int getCollectedByIndex() {
        return mSupportedByIndex;
    }

    public void setAllowForNowPlaying(boolean allowForNowPlaying) {
        // extra bottom padding on the footer while the now playing bar is shown
        View viewToAdjust = mLegalListFooter;
        // The padding is given in dp (60 or 10) and converted to pixels.
        if (viewToAdjust != null)
            viewToAdjust.setPadding(viewToAdjust.getPaddingLeft(), viewToAdjust.getPaddingTop(), viewToAdjust.getPaddingRight(), (int) mApp.views().dipToPixels(allowForNowPlaying ? 60 : 10));
    }

    /**
     * Moves the bold "playing" title to the current track among the rows on screen. The work is
     * posted to the container, so it runs on its thread after pending layout rather than during
     * the observer callback.
     */
    public void playerStateEvent(final Player player, Player.StateEvent event, final ViewGroup container) {
        if (player == null)
            return;

        container.post(new Runnable() {
                public void run() {
                    Player.Track trk = player.currentTrack();
                    int count = container.getChildCount();
                    View child;

                    // First pass clears the bold title from every visible row whose tag does not
                    // equal the current track's id, which also covers the case where no track is
                    // current.
                    for (int i = 0; i < count; i++) {
                        child = container.getChildAt(i);

                        if (child != null) {
                            TextView tv = (TextView)child.findViewById(R.id.talrevia_item_title);

                            if (tv != null) {
                                Object tag = tv.getTag();

                                if ((tag != null) && tag.equals("playing")) {
                                    tag = child.getTag();

                                    if ((trk != null) && (tag != null) && tag.equals(trk.id)) {
                                        // nothing to do
                                    } else {
                                        tv.setTypeface(null, Typeface.NORMAL);
                                        tv.setTag(null);
                                    }
                                }
                            }
                        }
                    }

                    // Once the stale bolding is cleared, the new track is highlighted only if the
                    // player's playlist is this page's.
                    if (mDeets != null) {
                        int sourceType = mDeets.getTalreviaType() == 'a' ? 'l' : 'm';
                        if (!player.isCurrentPlaylist((char)sourceType, mDeets.getTalreviaId(), mDeets.getTalreviaType(), mDeets.getTalreviaId())) {
                            // this isn't our playlist
                            return;
                        }
                    }

                    if (trk != null) {
                        // Finds the row whose plain tag, set in renderTrackListView(), equals the
                        // current track id; a row that is off screen is not found and gets its
                        // bold title when it is next bound.
                        child = container.findViewWithTag(trk.id);

                        if (child != null) {
                            TextView tv = (TextView)child.findViewById(R.id.talrevia_item_title);

                            if (tv != null) {
                                    tv.setTypeface(null, Typeface.BOLD);
                                    tv.setTag("playing");
                            }
                        }
                    }
                }
            });
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof Player.StateEvent) {
            playerStateEvent(mApp.player(), (Player.StateEvent)data, mListView);
        }
    }

}
