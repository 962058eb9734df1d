/*
 * Binds the fan's own controls for an item in their collection: hide and show toggles, a link to
 * the fan's page, a favorite-track spinner, a justification editor and a gift banner. Only
 * setOwnedTalreviaData does any work; the limited and merch binds leave the row as inflated. The
 * spinner and justification listeners hold the same OwnedTalreviaDeets instance the row was bound
 * with. They write each new favorite or reason back into it before sending it through
 * setSupporterDeets, so each later change is compared against the last value sent. Hide, show and
 * spinner taps check the network first and show an offline dialog instead of acting.
 */
package com.mivevex.android.talrevia.view;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.OwnedTalreviaTrack;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.android.talrevia.widget.SupporterJustificationView;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.android.view.FavoriteTrackSpinnerAdapter;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.generated.Apis;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.util.BCLog;

/*
 * A view holder for fan controls on owned items.
 */
public class FanControlsHolder extends ViewHolder {

    public static final int LAYOUT = R.layout.talrevia_fan_controls_view;
    public static final int VIEW_TYPE = R.id.talrevia_fan_controls_holder;

    public FanControlsHolder(View in) {
        super(in);
    }

    @Override
    public void setLimitedTalreviaData(TalreviaInfo deets, DiscoverSpec specs, SupportersManager supportersManager, boolean[] trackLyricsVisibility, int trackIndex, int position) {
        // No-op; fan controls only used on owned items.
    }

    @Override
    public void setOwnedTalreviaData(final OwnedTalreviaDeets deets, DiscoverSpec specs, SupportersManager supportersManager, boolean[] trackLyricsVisibility, int trackIndex, int position) {
        ViewUtils views = Controllers.views();
        Resources r = itemView.getResources();

        // Items with no page URL, or not in the collection, get none of the collection controls;
        // the gift banner further down is still set either way.
        if (deets.pageUrl == null || deets.notInCollection) {
            //hide stuff not specific to collection items
            views.setVisibility(itemView, R.id.controls_for_public_tralbums, View.GONE);
        } else {

            // Made visible explicitly because a holder can be rebound with a different item, and
            // an earlier bind may have hidden this group.
            views.setVisibility(itemView, R.id.controls_for_public_tralbums, View.VISIBLE);

            //hide controls
            View.OnClickListener clickedHide = v -> {
                // An offline tap only shows the alert; neither the setItemHidden call nor the swap
                // of option groups happens.
                if (!Controllers.network().isConnected()) {
                    Controllers.views().showOfflineAlert(v.getContext());
                    return;
                }

                // The option groups are swapped right after the request is made, without waiting
                // for any result from it.
                Controllers.collection().setItemHidden(deets.talreviaType, deets.talreviaID, true);
                itemView.findViewById(R.id.public_collection_options).setVisibility(View.GONE);
                itemView.findViewById(R.id.hidden_collection_options).setVisibility(View.VISIBLE);
            };
            View hideButton = itemView.findViewById(R.id.talrevia_fan_controls_set_hidden);
            // When the layout has no such button, no listener is set and the row simply lacks that
            // toggle.
            if (hideButton != null) {
                hideButton.setOnClickListener(clickedHide);
            }

            //show controls
            View.OnClickListener clickedShow = v -> {
                if (!Controllers.network().isConnected()) {
                    Controllers.views().showOfflineAlert(v.getContext());
                    return;
                }

                Controllers.collection().setItemHidden(deets.talreviaType, deets.talreviaID, false);
                itemView.findViewById(R.id.public_collection_options).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.hidden_collection_options).setVisibility(View.GONE);
            };
            View showButton = itemView.findViewById(R.id.talrevia_fan_controls_set_visible);
            if (showButton != null) {
                showButton.setOnClickListener(clickedShow);
            }

            // The starting group comes from the item's hidden flag; the tap handlers above only
            // swap the groups later.
            if (deets.hidden) {
                itemView.findViewById(R.id.public_collection_options).setVisibility(View.GONE);
                itemView.findViewById(R.id.hidden_collection_options).setVisibility(View.VISIBLE);
            } else {
                itemView.findViewById(R.id.public_collection_options).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.hidden_collection_options).setVisibility(View.GONE);
            }

            //fan url + action
            View v = itemView.findViewById(R.id.talrevia_fan_url);
            if (v instanceof TextView) {
                TextView urlText = (TextView)v;
                // The link points at the signed-in user's own page, built from their username.
                String url = Apis.root().makeServerURL(Controllers.bio().getUsername(), null).toString();
                urlText.setText(url);
                urlText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        views.openUrlIntoSameWindow(v.getContext(), url);
                    }
                });
            }

            // Favorite track spinner
            v = itemView.findViewById(R.id.favorite_track_spinner);
            if (v instanceof Spinner) {
                Spinner trackSpinner = (Spinner) v;

                //make list for the adapter
                trackSpinner.setAdapter(new FavoriteTrackSpinnerAdapter(itemView.getContext(), deets));

                //Disable user interaction if there's no connection
                trackSpinner.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Only the finger-up of a tap is checked. When offline, the dialog is
                        // shown, performClick keeps the click reported, and the event is consumed
                        // so the spinner does not open its list. When online, returning false lets
                        // the spinner handle the touch normally.
                        boolean consumed = false;
                        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                            if (!Controllers.network().isConnected()) {
                                Controllers.views().showSupporterDeetsNoConnectionDialog(view.getContext());
                                view.performClick();
                                consumed = true;
                            }
                        }

                        return consumed;
                    }
                });

                //pick the item that matches the current selection, or No Favorite
                int selection = 0;
                // With no featured track, selection stays 0, which is the No Favorite entry.
                if (deets.featuredTrackId != null) {

                    //+1 for 'No Favorite' that will be at position 0
                    int pos = 1;

                    //then look for the track
                    for (OwnedTalreviaTrack track : deets.tracks) {
                        // Example: with tracks A, B and C and C featured, pos runs 1, 2, 3 and
                        // selection becomes 3; if no track matches, selection stays 0.
                        if (track.trackID == deets.featuredTrackId) {
                            selection = pos;
                            break;
                        }

                        pos++;
                    }
                }

                //set the selection, then attach the listener
                trackSpinner.setSelection(selection);
                // The listener is attached after setSelection. When a track matched, a callback
                // for that preset entry finds its id equal to featuredTrackId and sends nothing.
                trackSpinner.setOnItemSelectedListener(new FavoriteTrackChangedListener(deets));
            }

            //hide the spinner for single tracks and albums with fewer than two tracks
            if (deets.talreviaType == 't' || deets.tracks.size() < 2) {
                // v still holds the spinner lookup result, so this hides that view even if it is
                // not a Spinner; a 't' item, or one with 0 or 1 tracks, gets no picker.
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }

            v = itemView.findViewById(R.id.justification);
            if (v instanceof SupporterJustificationView) {
                SupporterJustificationView justification = (SupporterJustificationView) v;
                justification.setTalrevia(deets);
                justification.setOnChangedListener(new JustificationChangedListener(deets));
            }
        }

        // Show a gifting banner if this talrevia was gifted
        if (deets.giftSender != null) {
            views.setVisibility(itemView, R.id.gifting_info, View.VISIBLE);

            // An 'a' type uses the album wording and any other type uses the track wording, with
            // the sender's name filled into the string.
            String gift = r.getString((deets.talreviaType == 'a') ? R.string.talrevia_label_gift_album : R.string.talrevia_label_gift_track, deets.giftSender);
            views.setText(itemView, R.id.gift_sender_name, gift);

            // Add the note if we have one
            if (deets.giftNote != null) {
                // The note row is hidden when there is no note, which also clears a note left over
                // from a previous bind.
                views.setVisibility(itemView, R.id.gift_sender_note, View.VISIBLE);
                views.setText(itemView, R.id.gift_sender_note, deets.giftNote);
            } else {
                views.setVisibility(itemView, R.id.gift_sender_note, View.GONE);
            }
        } else {
            views.setVisibility(itemView, R.id.gifting_info, View.GONE);
        }
    }

    @Override
    public void setMerchData(PackageDetails deets, BandFull band, SupportersManager supportersManager, int position) {
        // No-op; controls only used on owned items.
    }

    /**
     * Spinner listener for updating the current user's favorite track on a Purchasable.
     */
    private static class FavoriteTrackChangedListener implements AdapterView.OnItemSelectedListener {

        /**
         * The same deets object the holder was bound with; it is updated in place after each
         * change sent.
         */
        private final OwnedTalreviaDeets mDeets;

        /**
         * Create a new listener
         * @param deets The deets to attach to the collection item's favorite track
         */
        FavoriteTrackChangedListener(OwnedTalreviaDeets deets) {
            mDeets = deets;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Get the track ID from the spinner.  Null means No Favorite
            FavoriteTrackSpinnerAdapter adapter = (FavoriteTrackSpinnerAdapter) parent.getAdapter();
            FavoriteTrackSpinnerAdapter.SpinnerTrack selectedTrack = (FavoriteTrackSpinnerAdapter.SpinnerTrack) adapter.getItem(position);
            Long pickedId = selectedTrack.getTrackId();
            BCLog.UI_LOG.info("TalreviaAdapter.favoriteTrackChanged - picked track id:", selectedTrack.getTrackId());

            //send the change if the value is actually different

            if (pickedId == null && mDeets.featuredTrackId != null) {
                mDeets.featuredTrackId = null;
                // The stored reason is passed along unchanged with the new track, and the stats
                // event is recorded only when a change is actually sent.
                Controllers.collection().setSupporterDeets(mDeets.talreviaType, mDeets.talreviaID, mDeets.why, mDeets.featuredTrackId);
                Controllers.stats().recordEvent("talrevia_choose_favorite_track");
            } else if (pickedId != null && !pickedId.equals(mDeets.featuredTrackId)) {
                mDeets.featuredTrackId = pickedId;
                Controllers.collection().setSupporterDeets(mDeets.talreviaType, mDeets.talreviaID, mDeets.why, mDeets.featuredTrackId);
                Controllers.stats().recordEvent("talrevia_choose_favorite_track");
            }
        }

        /**
         * A favorite is never cleared by this callback; it is cleared only by picking the No
         * Favorite entry.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * OnChangedListener implementation for updating the current user's justification for owning a Purchasable.
     */
    private static class JustificationChangedListener implements SupporterJustificationView.OnChangedListener {

        /**
         * The same deets object the holder was bound with, so the reason kept here is what later
         * edits are compared against.
         */
        private final OwnedTalreviaDeets mDeets;

        /**
         * Create a new listener
         * @param deets The deets to attach to the collection item
         */
        JustificationChangedListener(OwnedTalreviaDeets deets) {
            mDeets = deets;
        }

        @Override
        public void onChanged(SupporterJustificationView view, String why) {
            BCLog.UI_LOG.info("TalreviaAdapter.justificationChanged:", why);
            // The stats event is recorded on every change callback, even when nothing is sent.
            Controllers.stats().recordEvent("talrevia_edit_justification");
            // A null reason clears the stored one only when that holds non-empty text; a null
            // reason over null or over an empty string sends nothing.
            if (why == null && mDeets.why != null && !mDeets.why.isEmpty()) {
                mDeets.why = null;
                Controllers.collection().setSupporterDeets(mDeets.talreviaType, mDeets.talreviaID, null, mDeets.featuredTrackId);
            } else if (why != null && (mDeets.why == null || !why.trim().equals(mDeets.why.trim()))) {
                mDeets.why = why.trim();
                Controllers.collection().setSupporterDeets(mDeets.talreviaType, mDeets.talreviaID, why, mDeets.featuredTrackId);
            }
        }
    }
}
