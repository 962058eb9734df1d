/*
 * Builds the owner's controls for a collection item: public or hidden state, collection URL,
 * favourite-track picker, supporter comment and gift details. bindCollectionItem stores the item
 * in the public field, which onItemSelected, onCommentSaved and the setters they call all read, so
 * it must run before any of them. Edits are written to the local item first and then sent through
 * updateItem, which always carries both the comment and the featured track id. Hiding or showing
 * goes through ModelController and flips the item's flag only on success.
 */
package app.talrevia.holders;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import app.collectors.CollectorPager;
import app.stats.StatsController;
import app.ui.common.FavoriteTrackSpinnerAdapter;
import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.widget.SupporterCommentView;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import util.StringUtils;
import api.Apis;
import api.Controllers;

public class OwnedTalreviaViewHolder extends BaseTalreviaViewHolder implements SupporterCommentView.CommentListener, AdapterView.OnItemSelectedListener {
    /**
     * Null until bindCollectionItem runs. The hide and show listeners capture the bound item
     * directly, while onItemSelected, onCommentSaved and the setters read this field.
     */
    public CollectionItem item;

    public OwnedTalreviaViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindPackage(PackageDetails details, BandInfo owner, CollectorPager collectorFetcher, int position) {
         // no-op
    }

    @Override
    public void bindCollectionItem(CollectionItem item, DiscoverSpec spec, CollectorPager collectorFetcher, int position) {
        ViewUtils vu = Controllers.getViewUtils();
        Resources res = itemView.getResources();
        this.item = item;
        // Display public or private collection privacy options/notices.
        if (item.getPageURL() == null) {
            // With no page URL, the whole public block stays hidden and none of its listeners,
            // URL, spinner or comment setup runs; the gift section below still does.
            vu.setVisibility(itemView, R.id.controls_for_public_tralbums, View.GONE);
        } else {
            vu.setVisibility(itemView, R.id.controls_for_public_tralbums, View.VISIBLE);

            View.OnClickListener hideFromPublicCollectionClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An offline tap shows an alert and changes nothing, neither on the server nor
                    // in the panels.
                    if (!Platform.getNetwork().isConnected()) {
                        Controllers.getViewUtils().showOfflineAlert(v.getContext());
                        return;
                    }
                    ModelController mc = ModelController.getInstance();
                    // The item's hidden flag is set only in onSuccess; an error leaves it as it
                    // was.
                    mc.setCollectionItemHidden(item.getTalreviaType(), item.getTalreviaID(), true, new ModelController.ModelCallback() {
                        @Override
                        public void onError(Throwable error) {
                        }

                        @Override
                        public void onSuccess() {
                            item.setIsHidden(true);
                        }
                    });

                    // The panels switch at once, before the request completes, and onError does
                    // not switch them back.
                    itemView.findViewById(R.id.public_collection_options).setVisibility(View.GONE);
                    itemView.findViewById(R.id.hidden_collection_options).setVisibility(View.VISIBLE);
                }
            };
            View anchor = itemView.findViewById(R.id.talrevia_fan_controls_set_hidden);
            // Layouts without this view are tolerated; the listener is simply not attached.
            if (anchor != null) {
                anchor.setOnClickListener(hideFromPublicCollectionClickListener);
            }
            View.OnClickListener showOnPublicCollectionClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Platform.getNetwork().isConnected()) {
                        Controllers.getViewUtils().showOfflineAlert(v.getContext());
                        return;
                    }
                    ModelController mc = ModelController.getInstance();
                    mc.setCollectionItemHidden(item.getTalreviaType(), item.getTalreviaID(), false, new ModelController.ModelCallback() {
                        @Override
                        public void onError(Throwable error) {
                        }

                        @Override
                        public void onSuccess() {
                            item.setIsHidden(false);
                        }
                    });

                    itemView.findViewById(R.id.public_collection_options).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.hidden_collection_options).setVisibility(View.GONE);
                }
            };
            anchor = itemView.findViewById(R.id.talrevia_fan_controls_set_visible);
            if (anchor != null) {
                anchor.setOnClickListener(showOnPublicCollectionClickListener);
            }

            // The initial panels follow the stored flag, so a recycled holder shows the right pair
            // even if an earlier item was toggled.
            if (item.isHidden()) {
                itemView.findViewById(R.id.public_collection_options).setVisibility(View.GONE);
                itemView.findViewById(R.id.hidden_collection_options).setVisibility(View.VISIBLE);
            } else {
                itemView.findViewById(R.id.public_collection_options).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.hidden_collection_options).setVisibility(View.GONE);
            }
            // display the fan's public collection URL
            View collectionUrl = itemView.findViewById(R.id.talrevia_fan_url);

            // The instanceof test also covers a missing view, since null is never an instance of
            // TextView.
            if (collectionUrl instanceof TextView) {
                // The URL is built from the current fan's username, not from the item.
                final String url = Apis.getSessionApi()
                        .buildUrl(
                                Controllers.getBioController().getUsername(),
                                null
                        ).toString();
                // display the URL in question

                ((TextView) collectionUrl).setText(url);
                // open the URL when it is clicked
                collectionUrl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vu.openUrlInBrowser(v.getContext(), url);
                    }
                });
            }

            // setup the favourite track spinner
            View trackSpinner = itemView.findViewById(R.id.favorite_track_spinner);

            if (trackSpinner instanceof Spinner) {
                Spinner spinner = (Spinner) trackSpinner;
                FavoriteTrackSpinnerAdapter adapter = new FavoriteTrackSpinnerAdapter(
                        itemView.getContext(),
                        item
                );
                spinner.setAdapter(adapter);
                spinner.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only the finger lift is checked. Offline, returning true consumes it, so
                        // the spinner's own touch handling never sees it and the dropdown does not
                        // open. Online, returning false lets the spinner handle the touch as
                        // usual.
                        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            if (!Platform.getNetwork().isConnected()) {
                                Controllers.getViewUtils().showOfflineAlert(v.getContext());
                                return true;
                            }
                        }
                        return false;
                    }
                });
                // idx counts tracks from one, because it is incremented before the comparison.
                // Example: a featured id matching the third track gives idx 3. No featured id, or
                // no match, leaves hit false and selects position 0.
                int idx = 0;
                boolean hit = false;
                if (item.getFeaturedTrackID() != null) {
                    for (CollectionTrack t : item.getTracks()) {
                        ++idx;
                        if (t.getID() == item.getFeaturedTrackID()) {
                            hit = true;
                            break;
                        }
                    }
                }
                spinner.setSelection(hit ? idx : 0);
                // Attached after setSelection. onItemSelected only calls setFeaturedTrack when the
                // chosen id differs from the stored one, so landing on the stored track sends no
                // update.
                spinner.setOnItemSelectedListener(this);
            }
            // hide the favorite track spinner when there is nothing to choose from; a holder
            // rebound to an item with several tracks shows it again
            if (item.isTrack() || item.getTracks().size() < 2) {
                // For example, an album with one track, or any item that is itself a track, gets
                // no picker.
                if (trackSpinner != null) {
                    trackSpinner.setVisibility(View.GONE);
                }
            } else if (trackSpinner != null) {
                trackSpinner.setVisibility(View.VISIBLE);
            }

            // setup the supporter comment box
            View comment = itemView.findViewById(R.id.supporter_comment);
            if (comment instanceof SupporterCommentView) {
                SupporterCommentView theComment = (SupporterCommentView) comment;
                // The comment view is given the whole item and reports saves back to
                // onCommentSaved on this holder.
                theComment.setTalrevia(item);
                theComment.setOnChangedListener(this);
            }
        }
        // Display the gifting source, if it exists.
        if (item.getGiftSenderName() == null) {
            // Gift info sits outside the page URL check, so it is shown for items with or without
            // a public page.
            vu.setVisibility(itemView, R.id.gifting_info, View.GONE);
        } else {
            vu.setVisibility(itemView, R.id.gifting_info, View.VISIBLE);
            // The label resource is chosen by isAlbum, and the sender name is substituted into it.
            String message = res.getString(item.isAlbum() ? R.string.talrevia_label_gift_album : R.string.talrevia_label_gift_track,
                    item.getGiftSenderName());
            vu.setText(itemView, R.id.gift_sender_name, message);

            // The note line is hidden when there is no note, so a recycled row drops an earlier
            // item's note.
            if (item.getGiftSenderNote() != null) {
                vu.setVisibility(itemView, R.id.gift_sender_note, View.VISIBLE);
                vu.setText(itemView, R.id.gift_sender_note, item.getGiftSenderNote());
            } else {
                vu.setVisibility(itemView, R.id.gift_sender_note, View.GONE);
            }
        }

    }

    @Override
    public void bindUnowned(UnownedTalreviaDetails details, DiscoverSpec spec, CollectorPager collectorFetcher, int position) {
        // no-op
    }

    /**
     * Requires a bound item. A null id clears the featured track locally and is still sent to
     * updateItem as null, together with the current comment. Every call, including a clear,
     * records the choose-favorite stat event.
     */
    public final void setFeaturedTrack(Long trackId) {
        if (trackId == null) {
            item.clearFeaturedTrackID();
        } else {
            item.setFeaturedTrackID(trackId);
        }
        Controllers.getCollectionController().updateItem(
                item.getTalreviaType(),
                item.getTalreviaID(),
                item.getWhy(),
                trackId
        );
        StatsController.getInstance().recordEvent("talrevia_choose_favorite_track");
    }

    /**
     * Stores the comment locally, then sends it along with the item's current featured track id.
     */
    public final void setWhy(String justification) {
        item.setWhy(justification);
        Controllers.getCollectionController().updateItem(
                item.getTalreviaType(),
                item.getTalreviaID(),
                justification,
                item.getFeaturedTrackID()
        );
    }

    @Override
    public void onCommentSaved(SupporterCommentView view, String newComment) {
        BCLog.UI_LOG.info("OwnedTalreviaAdapter - supporter comment changed", newComment);
        // The edit stat is recorded on every save, even when nothing is sent.
        StatsController.getInstance().recordEvent("talrevia_edit_justification");

        // A null comment clears the stored one only when item.getWhy() is not empty by
        // StringUtils.isEmpty. For example, a null save over "great" calls setWhy(null).
        if (newComment == null && !StringUtils.isEmpty(item.getWhy())) {
            setWhy(null);
        } else if (newComment != null) {
            // The comparison ignores surrounding whitespace on both sides: stored "great " and new
            // " great" match and send nothing, while new "great!" is saved trimmed.
            if (item.getWhy() == null || !newComment.trim().equals(item.getWhy().trim())) {
                setWhy(newComment.trim());
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        FavoriteTrackSpinnerAdapter adapter = (FavoriteTrackSpinnerAdapter) parent.getAdapter();
        CollectionTrack t = (CollectionTrack) adapter.getItem(position);
        // A null entry from the adapter counts as no featured track.
        Long newFeaturedTrackId = t == null ? null : t.getID();
        BCLog.UI_LOG.info("OwnedTalreviaAdapter - favorite track changed to track id: ", newFeaturedTrackId);
        // Clears only when a featured track is stored, and sets only when the id differs, so
        // reselecting the current choice sends no update.
        if (newFeaturedTrackId == null && item.getFeaturedTrackID() != null) {
            setFeaturedTrack(null);
        } else if (newFeaturedTrackId != null) {
            if (!newFeaturedTrackId.equals(item.getFeaturedTrackID())) {
                setFeaturedTrack(newFeaturedTrackId);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }
}
