/*
 * Drives one playlist screen. readArguments() loads the playlist from the bundle, and
 * onCreateView() starts in view mode with a PlaylistAdapter. enterEditMode() and exitEditMode()
 * swap the adapter, toolbar buttons and drag helper, keeping the scroll position through
 * setAdapterWithOffset(). Adapter callbacks, drags and image updates set hasChanges, which decides
 * whether cancel asks before discarding. Player, audio cache, playlist and network events reach
 * update() and are posted to the dispatcher to refresh play state, the header, the playlist or the
 * talrevia info. Scrolling fades the toolbar title, divider and background in as the header title
 * passes under the toolbar.
 */
package app.playlist2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.root.RootActivity;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerStateNotifier;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.playlist.data.Playlist;
import com.mivevex.shared.platform.Platform;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;

import api.Controllers;

import app.collection.menu.TalreviaActions;
import app.collection.state.ItemCache;
import app.collection.state.TalreviaUpdateRequest;
import app.databinding.OwnedPlaylistFragmentBinding;
import app.playlist.PlaylistController;
import app.playlist.edit.ImagePickerHelper;
import app.playlist.edit.PlaylistEditAdapter;
import app.playlist.edit.PlaylistEditAdapter2;
import app.playlist.edit.TitleViewHolder;
import app.playlist.edit.TrackEditViewHolder;
import app.stats.StatsController;
import app.support2.ResultProvider;
import app.talrevia.access.TalreviaAlerts;
import app.ui.common.BaseFragment;
import app.ui.viewholder.PlaylistAdapter;
import app.ui.viewholder.PlaylistHeaderListener;
import app.ui.viewholder.PlaylistHeaderViewHolder;
import app.ui.viewholder.TrackRowViewHolder;

import activity.BaseActivity;

import events.DownloadItemEvent;
import platform.NetworkMonitor;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

/**
 * Shows one playlist either as a read-only list (PlaylistAdapter) or as an editor
 * (PlaylistEditAdapter for existing playlists, PlaylistEditAdapter2 for new ones). The observers
 * and the network listener added in onResume() are removed again in onPause().
 */
public class PlaylistEditFragment extends BaseFragment implements Observer, ImagePickerHelper.ImagePickerCallback, ResultProvider {
    /**
     * Set in onCreateView(); the methods below use it without null checks, so they must run after
     * that.
     */
    public OwnedPlaylistFragmentBinding binding;
    /**
     * Key used for ModelController lookups and for matching download, playlist-update and
     * playlist-delete events.
     */
    public String playlistKey;
    public Playlist playlist;
    /**
     * Taken from the loaded playlist; may be null, which isPlayingThisPlaylist() treats as not
     * playing.
     */
    public Long playlistId;
    /**
     * When true, onCreateView() calls enterEditMode() once the toolbar is wired.
     */
    public boolean launchInEditMode = false;
    public boolean editMode = false;
    /**
     * Picks PlaylistEditAdapter2 over PlaylistEditAdapter in edit mode, and skips the switcher and
     * the view stat.
     */
    public boolean isNewPlaylist;
    /**
     * Dirty flag set by adapter callbacks, drags and image updates, cleared on entering and
     * leaving edit mode, read only by onCancelClick().
     */
    public boolean hasChanges = false;
    /**
     * Latest request from loadTalreviaInfo(); onStart() and reloadIfOnline() inspect its result to
     * reuse it or fetch again.
     */
    public TalreviaUpdateRequest talreviaLoader;
    /**
     * Views faded by the scroll listener; filled in onCreateView() with the toolbar title and
     * divider.
     */
    public List<View> overlayViews;
    public Handler uiHandler;
    /**
     * Null until the image is first tapped; onActivityResult() ignores results while it is null.
     */
    public ImagePickerHelper imagePicker;
    /**
     * Current list adapter; several methods test its class with instanceof to tell view mode
     * (PlaylistAdapter) from the two edit adapters.
     */
    public RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    @Override
    public void showUploadError(Throwable cause) {
        // Nothing is logged or shown once the fragment is detached, since the toast needs a
        // context.
        if (getContext() == null) return;
        BaseActivity.LOG.error(cause,"Playlist image upload failed:", cause.getLocalizedMessage());
        // A failed upload keeps the dirty flag, so a following cancel still shows the discard
        // prompt.
        setLoading(false);
        Toast.makeText(getContext(), getImageErrorString(cause.getMessage()), Toast.LENGTH_LONG).show();
    }

    /**
     * Only acts when arguments exist; otherwise every field keeps its default.
     */
    public void readArguments() {
        Bundle args = getArguments();

        if (args != null) {
            playlistKey = args.getString("playlist_key");
            launchInEditMode = args.getBoolean("launch_in_edit_mode", false);
            isNewPlaylist = args.getBoolean("is_new", false);
            // A playlist not found in the model becomes Playlist.empty(), so later code can call
            // playlist methods without null checks.
            playlist = ModelController.getInstance().getPlaylistByKey(playlistKey, true);
            if (playlist == null) {
                playlist = Playlist.empty();
            }

            playlistId = playlist.getID();
            List<CollectionTrack> tracks = playlist.getTracks();

            // Track IDs handed in for a new playlist are boxed, resolved through ModelController
            // and appended after the tracks already in the returned list; for example, ids {7, 9}
            // become the List<Long> [7, 9] before the lookup.
            long[] trackIDs = args.getLongArray("new_playlist_track_ids");
            if (trackIDs != null) {
                List<Long> trackIdLongList = new ArrayList<>(trackIDs.length);
                for (long t: trackIDs) {
                    trackIdLongList.add(t);
                }
                tracks.addAll(ModelController.getInstance().getTracks(trackIdLongList));
            }
        }
    }

    @Override
    public void showProgress() {
        if (getContext() == null) return;
        if (editMode) {
            setLoading(true);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //                           Event Handlers                                          //
    ///////////////////////////////////////////////////////////////////////////////////////

    public final PlaylistActionListener adapterCallbacks = new PlaylistActionListener() {

        @Override
        public void onTitleChanged(String title) {
            // Only the model is updated; no row is redrawn for a title change.
            hasChanges = true;
            playlist.setTitle(title);
        }

        @Override
        public void onDescriptionChanged(String description) {
            hasChanges = true;
            playlist.setDescription(description);
            // Position 2 is redrawn, the row index this code uses for the description.
            adapter.notifyItemChanged(2);
        }

        @Override
        public void onTracksChanged(List<CollectionTrack> tracks) {
            // The tracks argument is not stored; only the dirty flag and the visible track numbers
            // change.
            hasChanges = true;

            // update trackNum for drag-and-drop
            updateItemOffsets();
        }
    };

    public final View.OnClickListener onImageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new helper is built on every tap and kept in imagePicker for onActivityResult() and
            // the crop result.
            imagePicker = new ImagePickerHelper(requireActivity(), PlaylistEditFragment.this, PlaylistEditFragment.this);
            // Tells the picker whether a user image is already set.
            boolean hasImage = (playlist.getUserImageID() != null);
            imagePicker.showImageSource((BaseActivity) requireActivity(), R.string.playlist_edit_image_picker_title, hasImage);
        }
    };

    public final View.OnClickListener onDownloadClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TalreviaActions.handleDownloadTap(playlistKey, getContext());
        }
    };

    public final View.OnClickListener onSaveClick = v -> {
        // Saving is blocked offline; createFailureDialog() may return null, and then nothing is
        // shown.
        if (!Platform.getNetwork().isConnected()) {
            Dialog errorDialog = TalreviaAlerts.createFailureDialog(getContext(), TalreviaAlerts.TalreviaActionError.CANT_SAVE_PLAYLIST_OFFLINE);
            if (errorDialog != null) {
                errorDialog.show();
            }
        } else {
            // An empty title stops the save after validateTitle() has shown its own alert.
            if (!validateTitle()) return;
            // On success PlaylistSaveCallback dismisses the sheet or leaves edit mode.
            PlaylistController.getInstance().savePlaylist(playlist, new PlaylistSaveCallback(this));
        }
    };

    public void onCancelClick() {
        // With unsaved changes the user must confirm the discard first. Either path closes the
        // parent sheet when hosted in one, otherwise calls exitEditMode(), and records a stats
        // event naming the path taken.
        if (hasChanges) {
            Context context = getContext();
            // A detached fragment shows no prompt and stays in edit mode.
            if (context == null) return;
            new AlertDialog.Builder(context, R.style.DialogTheme)
                    .setTitle(R.string.playlist_discard_changes_title)
                    .setMessage(R.string.playlist_discard_changes_message)
                    .setNegativeButton(R.string.playlist_discard_changes_keep, (dialog, button) -> {
                        dialog.dismiss();
                    })
                    .setPositiveButton(R.string.playlist_discard_changes_discard, (dialog, button) -> {
                        StatsController.getInstance().recordEventForLocalId("playlist_cancel_edit_discard_changes", playlist.getLocalID());
                        if (isBottomSheetShowing()) {
                            dismissBottomSheet();
                        } else {
                            // exitEditMode() clears hasChanges and reloads the playlist from
                            // ModelController.
                            exitEditMode();
                        }
                        dialog.dismiss();
                    })
                    .show();
        } else {
            StatsController.getInstance().recordEventForLocalId("playlist_cancel_edit_no_changes", playlist.getLocalID());
            if (isBottomSheetShowing()) {
                dismissBottomSheet();
            } else {
                exitEditMode();
            }
        }
    }

    public final void dismissBottomSheet() {
        // Callers check isBottomSheetShowing() first; the cast is only valid when
        // getParentFragment() is an AddToPlaylistSheet.
        BottomSheetDialogFragment sheet = (AddToPlaylistSheet) getParentFragment();
        if (sheet != null) {
            sheet.dismiss();
        }
    }

    /**
     * Built once per fragment and passed to every PlaylistAdapter made in onCreateView(),
     * exitEditMode() and reloadPlaylist().
     */
    public final PlaylistHeaderListener itemListener = new PlaylistCardListener(this);

    ///////////////////////////////////////////////////////////////////////////////////////
    //                           State Changes                                           //
    ///////////////////////////////////////////////////////////////////////////////////////

    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Pixels scrolled from the top of the list.
            int offset = binding.tracks.computeVerticalScrollOffset();
            Float topTranslation = null;

            // The title row sits at position 0 in the view list and at position 1 in
            // PlaylistEditAdapter. With PlaylistEditAdapter2, or when that row is off screen,
            // topTranslation stays null and the overlay is fully shown.
            if (adapter instanceof PlaylistAdapter) {
                RecyclerView.ViewHolder header = binding.tracks.findViewHolderForAdapterPosition(0);
                if (header instanceof PlaylistHeaderViewHolder) {
                    float top = ((PlaylistHeaderViewHolder) header).getTitleTop();
                    topTranslation = top - offset;
                }
            } else if (adapter instanceof PlaylistEditAdapter) {
                RecyclerView.ViewHolder header = binding.tracks.findViewHolderForAdapterPosition(1);
                if (header instanceof TitleViewHolder) {
                    float top = ((TitleViewHolder) header).getScreenY();
                    topTranslation = top - offset;
                }
            }

            if (topTranslation == null) {
                setOverlayAlpha(1.0f);
            } else if (topTranslation < 0) {
                setOverlayAlpha(Math.abs(topTranslation) * 0.01f);
                int alpha = (int) (Math.abs(topTranslation) * 0.01f * 255);
                if (alpha > 255) alpha = 255;
                // The background was mutated in onCreateView(), so this alpha stays on this
                // toolbar's own drawable.
                binding.toolbar.getBackground().setAlpha(alpha);
            } else {
                // Title still at or below the toolbar: overlay hidden and toolbar background
                // transparent.
                hideOverlayViews();
                binding.toolbar.getBackground().setAlpha(0);
            }
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    public boolean isEditMode() {
        return editMode;
    }

    public final void exitEditMode() {
        BaseActivity activity = (BaseActivity) requireActivity();
        // Works only inside a RootActivity and only while editing; otherwise nothing changes.
        if (!(activity instanceof RootActivity) || !editMode) return;

        editMode = false;
        ((RootActivity) activity).hideSwitcher();

        binding.toolbarBack.setVisibility(View.VISIBLE);
        binding.toolbarShare.setVisibility(View.VISIBLE);
        binding.toolbarCancel.setVisibility(View.GONE);
        binding.toolbarDone.setVisibility(View.GONE);
        hasChanges = false;

        // Detaching the helper turns drag reordering off in view mode.
        itemTouchHelper.attachToRecyclerView(null);

        adapter = new PlaylistAdapter(getParentFragmentManager(), playlistId, itemListener, adapterCallbacks);
        // The old first visible position minus 4, plus 1 for the view list: position 6 gives 2,
        // then scrolls to 3.
        setAdapterWithOffset(adapter, 4, 1);

        // Builds another PlaylistAdapter from the reloaded model and updates the toolbar title.
        reloadPlaylist();
    }

    //  Get the x, y location on screen for the “Edit” or “More” buttons.
    //  Used for tooltip.
    public final void getActionButtonLocation(boolean isEdit, int[] location) {
        // A value of -1 in location[0] means not found for showTooltip(). It stays so without an
        // adapter, without a LinearLayoutManager, with no visible rows, or with no visible
        // PlaylistHeaderViewHolder.
        location[0] = -1;

        if (adapter == null || !(binding.tracks.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) binding.tracks.getLayoutManager();
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();

        if (first <= -1 || last <= -1 || last < first) return;

        // Only rows on screen can be measured, so only visible positions are searched.
        for (int ix = first; ix <= last; ix++) {
            RecyclerView.ViewHolder holder = binding.tracks.findViewHolderForAdapterPosition(ix);
            if (holder instanceof PlaylistHeaderViewHolder) {
                holder.itemView.findViewById(isEdit ? R.id.edit_button : R.id.more_button).getLocationOnScreen(location);
                return;
            }
        }
    }

    public String getPlaylistKey() {
        return playlistKey;
    }

    /**
     * Returns 0 without a layout manager, and -1 (RecyclerView.NO_POSITION) when no row is
     * visible.
     */
    public final int getFirstVisiblePosition() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) binding.tracks.getLayoutManager();
        if (layoutManager == null) return 0;
        return layoutManager.findFirstVisibleItemPosition();
    }

    /**
     * Also posted from update() when this playlist is deleted.
     */
    public void handleBack() {
        // Closes the hosting sheet, else pops the parent back stack, else switches to the
        // collection tab.
        if (isBottomSheetShowing()) {
            dismissBottomSheet();
        } else if (getParentFragmentManager().getBackStackEntryCount() > 0) {
            getParentFragmentManager().popBackStack();
        } else {
            TellaTo.getInstance().openCollectionTab();
        }
    }

    public final void scrollToPosition(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) binding.tracks.getLayoutManager();
        if (layoutManager == null) return;

        layoutManager.scrollToPosition(position);
    }

    public final void hideOverlayViews() {
        for (View v : overlayViews) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * True when hosted in an AddToPlaylistSheet; cancel, save and back then dismiss that sheet
     * instead of leaving edit mode or popping the stack.
     */
    public final boolean isBottomSheetShowing() {
        return getParentFragment() instanceof AddToPlaylistSheet;
    }

    // True when the player is currently playing this playlist.
    private boolean isPlayingThisPlaylist() {
        PlayerController playerController = PlayerController.getInstance();
        TrackInfo currentTrack = playerController.getCurrentTrack();
        if (currentTrack == null) {
            return false;
        }
        Long currentPlaylistId = currentTrack.getPlaylistID();
        // A playlist without an ID never counts as playing.
        return playlistId != null && Objects.equals(playlistId, currentPlaylistId) && playerController.isPlaying();
    }

    private void updatePlayingState() {
        // Skipped while editing.
        if (editMode) return;

        // Every adapter position is tried, but findViewHolderForAdapterPosition() returns null for
        // rows not on screen, so only visible rows change.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = binding.tracks.findViewHolderForAdapterPosition(i);
            if (holder instanceof PlaylistHeaderViewHolder) {
                ((PlaylistHeaderViewHolder) holder).updatePlayState(isPlayingThisPlaylist());
            } else if (holder instanceof TrackRowViewHolder) {
                ((TrackRowViewHolder) holder).updateTitleStyle();
            }
        }
    }

    public final void loadTalreviaInfo() {
        // The request key is "q" plus the playlist id, e.g. id 42 gives q42. The listener applies
        // the result whatever its update state or cause.
        talreviaLoader = TalreviaUpdateRequest.create("q" + playlistId, true, false, true, new TalreviaUpdateRequest.UpdateListener() {
            @Override
            public void onUpdateFinished(String origTalreviaKey, TalreviaUpdateRequest.UpdateState updateState, ItemCache result, Throwable cause) {
                applyTalreviaInfo(result);
            }
        });
    }

    public final void reloadPlaylist() {
        // Re-reads by local ID, with the same Playlist.empty() fallback as readArguments().
        playlist = ModelController.getInstance().getPlaylist(playlist.getLocalID(), true);
        if (playlist == null) {
            playlist = Playlist.empty();
        }

        binding.toolbarTitle.setText(playlist.getTitle());
        refreshHeader();
        if (adapter instanceof PlaylistAdapter) {
            // The view list keeps the playlist it was made with: a new one shows the reloaded tracks.
            adapter = new PlaylistAdapter(getParentFragmentManager(), playlistId, itemListener, adapterCallbacks);
            binding.tracks.setAdapter(adapter);
        }
        // In edit mode the edit adapter is kept and only told to redraw.
        adapter.notifyDataSetChanged();
    }

    public void resetScroll() {
        binding.tracks.scrollToPosition(0);
    }

    public final void setLoading(boolean isLoading) {
        // Only PlaylistEditAdapter shows upload progress; with the view list or
        // PlaylistEditAdapter2 the call is ignored.
        if (editMode && adapter instanceof PlaylistEditAdapter) {
            ((PlaylistEditAdapter) adapter).setUploading(isLoading);
        }
    }

    public final void updateUserImage(Long imageId, String href) {
        // The dirty flag is set even when no edit adapter receives the image.
        hasChanges = true;
        if (editMode && adapter instanceof PlaylistEditAdapter) {
            ((PlaylistEditAdapter) adapter).onImageChanged(imageId, href);
        }
    }

    public final void applyTalreviaInfo(ItemCache itemCache) {
        // Lyrics are not applied while editing or when getContext() is null.
        if (adapter == null || getContext() == null || editMode){
            return;
        }

        // Only rows currently bound on screen get talrevia info.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = binding.tracks.findViewHolderForAdapterPosition(i);
            if (holder instanceof TrackRowViewHolder) {
                bindTrackLyrics((TrackRowViewHolder) holder, itemCache);
            }
        }
    }

    public final void setOverlayAlpha(float alpha) {
        for (View v : overlayViews) {
            // Undoes hideOverlayViews() before the alpha is applied.
            v.setVisibility(View.VISIBLE);
            v.setAlpha(alpha);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are dropped once the view is gone or before any picker has been created.
        if (getView() == null) return;
        if (imagePicker == null) return;

        // Request codes that are not the picker's are left alone.
        if (ImagePickerHelper.isPickerRequest(requestCode)) {
            imagePicker.onActivityResult(requestCode, resultCode, data);
        }
    }

    public final void showTooltip() {
        if (getContext() == null || playlist == null) { return; }
        //  Determine which tooltip should be the current tooltip
        PublicPlaylistsOnboarding.TooltipStep tooltip = PublicPlaylistsOnboarding.loadShown();

        if (tooltip == null) return;

        int[] location = new int[2];
        switch (tooltip) {
            case SHARE:
                if (!playlist.isPublic()) return;

                binding.toolbarShare.getLocationOnScreen(location);
                // Moves the anchor 20 px up from the share button's top-left corner.
                location[1] -= 20;
                break;

            case EDIT:
                // The edit tooltip is skipped once the playlist has an image or a description.
                if (playlist.getUserImageID() != null || !StringUtils.isEmpty(playlist.getDescription())) {
                    return;
                }
                getActionButtonLocation(true, location);
                break;

            case MORE:
                if (!playlist.isPrivate()) return;
                getActionButtonLocation(false, location);
                break;
        }

        int height = getContext().getResources().getDisplayMetrics().heightPixels;
        // The tooltip is shown only when a location was found and its y is more than 40 px above
        // the display bottom; on a 2000 px display, y must be under 1960.
        if (location[0] != -1 && location[1] != -1 && location[1] < height - 40) {
            PublicPlaylistsOnboarding onboarding = new PublicPlaylistsOnboarding(getContext(), tooltip, location[0], location[1]);
            onboarding.show();
        }
    }

    public final void enterEditMode() {
        // Editing needs the network; offline the user gets an alert and the mode stays unchanged.
        if (!Platform.getNetwork().isConnected()) {
            Controllers.getViewUtils().showOfflineAlert(requireActivity());
            return;
        }

        BaseActivity activity = (BaseActivity) requireActivity();
        if (activity instanceof RootActivity && !editMode) {
            editMode = true;
            // The switcher is shown only for existing playlists, while exitEditMode() hides it in
            // every case.
            if (!isNewPlaylist) {
                ((RootActivity) activity).showSwitcher();
            }

            binding.toolbarBack.setVisibility(View.GONE);
            binding.toolbarShare.setVisibility(View.GONE);
            binding.toolbarCancel.setVisibility(View.VISIBLE);
            binding.toolbarDone.setVisibility(View.VISIBLE);

            // dragCallback disables long-press drag, so drags are started through this helper,
            // which PlaylistEditAdapter receives.
            itemTouchHelper.attachToRecyclerView(binding.tracks);

            int newOffset = 1;
            if (isNewPlaylist) {
                adapter = new PlaylistEditAdapter2(playlist, adapterCallbacks);
                newOffset = 3;
            } else {
                adapter = new PlaylistEditAdapter(getParentFragmentManager(), playlist, onImageClick, adapterCallbacks, itemTouchHelper);
                newOffset = 4;
            }

            // The old first visible position minus 1, plus the new offset: position 5 gives 4,
            // then scrolls to 8 with PlaylistEditAdapter or 7 with PlaylistEditAdapter2.
            setAdapterWithOffset(adapter, 1, newOffset);

            hasChanges = false;
        }
        // Sent even when edit mode was not entered.
        binding.toolbarCancel.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    @Override
    public void onImageUploaded(Long imageId, String href) {
        // Uploads that finish after leaving edit mode, or after the fragment detaches, are
        // dropped.
        if (getContext() == null || !editMode) return;
        updateUserImage(imageId, href);
    }

    @Override
    public void onImageRequestCancelled() {
        // A cancelled request still goes through updateUserImage(), so hasChanges becomes true and
        // an edit adapter receives null id and href.
        updateUserImage(null, null);
    }

    public final void reloadIfOnline() {
        // Run on network events: it fetches again only when connected and the last result reports
        // offline data; with no earlier result nothing happens.
        if (!Platform.getNetwork().isConnected()) { return; }
        if (talreviaLoader != null && talreviaLoader.getResult() != null && talreviaLoader.getResult().hasOffline()) {
            BaseActivity.LOG.debug("PlaylistContainer: went online, getting talrevia info");
            loadTalreviaInfo();
        }
    }

    public final int getImageErrorString(String exception) {
        // A null message is treated as empty and, like any unknown message, maps to the generic
        // error text.
        switch (exception == null ? "" : exception) {
            case "imageBad":
                return R.string.playlist_edit_image_error_bad;
            case "imageFileTooLarge":
                return R.string.playlist_edit_image_error_too_large;
            case "imageDimensionTooSmall":
                return R.string.playlist_edit_image_error_too_small;
            default:
                return R.string.playlist_edit_image_error_generic;
        }
    }

    // Swap out the adapter, keeping the current scroll position.
    public final void setAdapterWithOffset(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int offset, int newOffset) {
        int firstVisibleItem = getFirstVisiblePosition() - offset;
        binding.tracks.setAdapter(adapter);
        // No scroll happens when the old list showed nothing (-1) or its first visible row came
        // before the offset, giving a negative result.
        if (firstVisibleItem >= 0) {
            scrollToPosition(firstVisibleItem + newOffset);
        }
    }

    public final void refreshHeader() {
        // Redraws only position 0, in either mode.
        adapter.notifyItemChanged(0);
    }

    public final void bindTrackLyrics (TrackRowViewHolder holder, ItemCache itemCache) {
        // A row changes only when the talrevia result lists the key "a" plus its album id as
        // updated. The track is then read from the model's collection item; a missing holder,
        // cache, album id, item or track leaves the row as it is.
        if (holder == null || itemCache == null) return;

        Long albumId = holder.getAlbumId();
        if (albumId == null) return;
        if (!itemCache.getUpdatedKeys().contains("a" + albumId)) {
            return;
        }

        CollectionItem item = ModelController.getInstance().getCollectionItem("a" + albumId);
        if (item == null) return;

        CollectionTrack track = item.getTrackByID(holder.getTrackId());
        if (track == null) return;

        holder.updateLyrics(track.getLyrics(), track.getTitle());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        binding = OwnedPlaylistFragmentBinding.inflate(inflater, container, false);

        // Arguments are read before the first adapter is built, because that adapter needs
        // playlistId.
        readArguments();

        adapter = new PlaylistAdapter(getParentFragmentManager(), playlistId, itemListener, adapterCallbacks);
        binding.tracks.setAdapter(adapter);
        binding.tracks.setLayoutManager(new LinearLayoutManager(getContext()));

        binding.toolbarShare.setOnClickListener(view -> {
            TalreviaActions.shareTalrevia(playlist.getTalreviaKey(), true, requireActivity());
            StatsController.getInstance().recordEventForLocalId("playlist_share_via_playlist", playlist.getLocalID());
        });

        binding.toolbarCancel.setOnClickListener(v-> onCancelClick());
        binding.toolbarBack.setOnClickListener(v -> {
            if (editMode) {
                exitEditMode();
            } else {
                requireActivity().onBackPressed();
            }
        });
        binding.toolbarDone.setOnClickListener(onSaveClick);

        // Only the toolbar title and divider fade with scrolling.
        overlayViews = new ArrayList<>();
        overlayViews.add(binding.toolbarTitle);
        overlayViews.add(binding.divider);

        // mutate() gives this toolbar its own background drawable, so the scroll alpha changes
        // don't reach other users of that drawable.
        binding.toolbar.getBackground().mutate();

        binding.toolbarTitle.setText(playlist.getTitle());
        // Entered only after the toolbar buttons are wired, since enterEditMode() switches their
        // visibility.
        if (launchInEditMode) {
            enterEditMode();
        }

        if (!isNewPlaylist) { StatsController.getInstance().recordEvent("owned_playlist_view"); }

        return binding.getRoot();
    }

    /**
     * Checks that the playlist has a valid title.
     *
     * @return false if saving shouldn't proceed
     */
    public final boolean validateTitle() {
        // A null getContext() also blocks saving.
        if (getContext() == null) return false;
        if (StringUtils.isEmpty(playlist.getTitle())) {
            new AlertDialog.Builder(getContext(), R.style.DialogTheme)
                    .setTitle(R.string.playlist_edit_validation_error_title)
                    .setMessage(R.string.playlist_edit_validation_error_missing_title)
                    .setNeutralButton(R.string.playlist_edit_validation_error_ok, (dialog, button) -> dialog.dismiss())
                    .show();
            return false;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes everything registered in onResume().
        PlayerStateNotifier.getInstance().getObservable().deleteObserver(this);
        AudioCache.getInstance().getObservableEvents().deleteObserver(this);
        ModelController.getInstance().getPlaylistUpdates().deleteObserver(this);
        Platform.getNetwork().removeObserver(this);
        binding.tracks.removeOnScrollListener(scrollListener);

        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            // Restores the window flags that onResume() swapped.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    public void update(Observable observable, Object event) {
        if (event instanceof PlayerStateNotifier.NotificationType) {
            // Player, cache, playlist and network events are posted instead of handled inline.
            Platform.getDispatcher().post(this::updatePlayingState);
        } else if (event instanceof DownloadItemEvent) {
            Platform.getDispatcher().post(() -> refreshHeaderFor((DownloadItemEvent) event));
        } else if (event instanceof ModelController.PlaylistsUpdatedEvent) {
            ModelController.PlaylistsUpdatedEvent updated = (ModelController.PlaylistsUpdatedEvent) event;
            // A reload happens only when the update includes this playlist's key.
            if (updated.getKeys().contains(playlistKey)) {
                Platform.getDispatcher().post(this::reloadPlaylist);
            }
        } else if (event instanceof ModelController.PlaylistDeletedEvent) {
            // Only the deletion of this playlist closes the screen.
            if (((ModelController.PlaylistDeletedEvent) event).getKey().equals(playlistKey)) {
                Platform.getDispatcher().post(this::handleBack);
            }
        } else if (event instanceof NetworkMonitor.PlatformEvent) {
            // reloadIfOnline() decides on the dispatcher whether the network change needs a new
            // fetch.
            Platform.getDispatcher().post(this::reloadIfOnline);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Events reach update() only between here and onPause().
        PlayerStateNotifier.getInstance().getObservable().subscribe(this);
        AudioCache.getInstance().getObservableEvents().subscribe(this);
        ModelController.getInstance().getPlaylistUpdates().addObserver(this);
        Platform.getNetwork().addObserver(this);

        binding.tracks.addOnScrollListener(scrollListener);

        if (getContext() != null && getActivity() != null) {
            Window window = getActivity().getWindow();
            // Swaps the translucent status bar for a solid one in shared_bc_aqua.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getContext(), R.color.shared_bc_aqua));
        }

        binding.toolbarBack.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

        // Refreshes play state at once, since player events only reach update() while the fragment
        // is resumed.
        updatePlayingState();

        // The tooltip is scheduled once per fragment, 1000 ms after the first onResume(); the handler
        // is never recreated.
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.postDelayed(this::showTooltip, 1000);
        }
    }

    @Override
    public ActivityResultLauncher<CropImageContractOptions> getResults() {
        return imagePickerLauncher;
    }

    /**
     * Registered as a field initializer, before the fragment is created, as
     * registerForActivityResult requires; each crop result goes to the current imagePicker.
     */
    public final ActivityResultLauncher<CropImageContractOptions> imagePickerLauncher = registerForActivityResult(new CropImageContract(), result -> imagePicker.onCropResult(result));

    @Override
    public void onStart() {
        super.onStart();

        // A result with updated data is reused; otherwise, including the first start, a new
        // request is made.
        if (talreviaLoader != null && talreviaLoader.getResult() != null && talreviaLoader.getResult().hasUpdated()) {
            BaseActivity.LOG.debug("PlaylistContainer.onStart: setting updated talrevia info");
            applyTalreviaInfo(talreviaLoader.getResult());
        } else {
            loadTalreviaInfo();
        }
    }

    ///////////////////////////////////////
    //            Drag and Drop          //
    ///////////////////////////////////////

    public final ItemTouchHelper.Callback dragCallback = new ItemTouchHelper.Callback() {
        @Override
        public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
            // Drops are allowed only over track rows, so header rows keep their place.
            if(target instanceof TrackEditViewHolder) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            // Vertical drag only; swipe flags of 0 disable swiping.
            return makeMovementFlags(ItemTouchHelper.UP|ItemTouchHelper.DOWN, 0);
        }

        @Override public boolean isLongPressDragEnabled() { return false; }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                      RecyclerView.ViewHolder vh, float dX, float dY,
                                      int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, vh, dX, dY, actionState, isCurrentlyActive);

            // The card is lifted while the finger drags it and its scale is reset once released.
            if (isCurrentlyActive && vh instanceof TrackEditViewHolder) {
                ((TrackEditViewHolder) vh).liftCard();
            }

            if (!isCurrentlyActive && vh instanceof TrackEditViewHolder) {
                ((TrackEditViewHolder) vh).resetScale();
            }
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int actionState) {
            //Do nothing
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            ((PlaylistEditAdapter) adapter).moveItem(source.getAdapterPosition(), target.getAdapterPosition());
            hasChanges = true;
            return true;
        }
    };

    /**
     * Declared after dragCallback, so field initialisation order gives it a non-null callback.
     */
    public final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(dragCallback);

    public final void updateItemOffsets() {
        // Posted to the RecyclerView so numbering runs after the current callback returns. Numbers
        // are position minus 3, e.g. position 4 gets track number 1; only visible track rows are
        // renumbered.
        binding.tracks.post(()-> {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder vh = binding.tracks.findViewHolderForAdapterPosition(i);
                if (vh instanceof TrackEditViewHolder) {
                    ((TrackEditViewHolder) vh).setTrackNumber(i - 3);
                }
            }
        });
    }

    private void refreshHeaderFor(DownloadItemEvent event) {
        // Download events for other keys are ignored; for this playlist only the header row at
        // position 0 is redrawn.
        if (!event.getKey().equals(playlistKey)) {
            return;
        }
        adapter.notifyItemChanged(0);
    }
}
