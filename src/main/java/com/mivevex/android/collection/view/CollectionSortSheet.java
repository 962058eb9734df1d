/*
 * Presents a bottom-sheet menu of sort choices for one collection tab and writes the chosen sort
 * back to the shared ModelController. The tab comes from the constructor, or from the saved state
 * when the fragment manager recreates the sheet. When the view is created, it picks one of four
 * builders by tab. Each builder makes one SortMenuOptionView per sort value, marks the stored
 * value as selected and wires a click handler. The click handler reselects among all built
 * options, stores the new sort and dismisses the sheet a moment later.
 */
package com.mivevex.android.collection.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mivevex.android.R;
import com.mivevex.tellato.model.ModelController;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.databinding.SortMenuFragmentBinding;
import app.sortmenu.SortMenuOptionView;
import collection.order.AddedCollectionSort;
import collection.order.CollectionSort;
import collection.order.DownloadCollectionSort;
import collection.order.UpdatedCollectionSort;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

/**
 * The option views are kept in optionViews so that each select method can update the selection
 * across every option, not only the tapped one.
 */
public class CollectionSortSheet extends BottomSheetDialogFragment {
    public List<SortMenuOptionView> optionViews = new ArrayList<>();
    public SortMenuFragmentBinding binding;
    public CollectionTab tab;

    public enum CollectionTab {
        COLLECTION,
        WISHLIST,
        DOWNLOADS,
        PLAYLISTS;

        /**
         * Maps an exact lowercase tab name to its constant; an empty string, an unknown name or a
         * different case such as "Collection" all yield null.
         */
        static public CollectionTab fromString(String s) {
            if (StringUtils.isEmpty(s)) {
                return null;
            }
            switch (s) {
                case "collection" :
                    return COLLECTION;
                case "wishlist":
                    return WISHLIST;
                case "downloads":
                    return DOWNLOADS;
                case "playlists":
                    return PLAYLISTS;
            }
            return null;
        }
    }

    /** For the fragment manager when it recreates the sheet; onCreate restores the tab. */
    public CollectionSortSheet() {
    }

    /**
     * The tab set here is what onCreateView switches on, so it must not be null by the time the
     * view is created.
     */
    public CollectionSortSheet(CollectionTab initialTab) {
        tab = initialTab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the tab that onSaveInstanceState wrote under the same "tab" key, so a sheet
            // rebuilt through the no-argument constructor still knows which options to show.
            tab = (CollectionTab) savedInstanceState.getSerializable("tab");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("tab", tab);
    }

    @Override
    public int getTheme() {
        return R.style.RoundedBottomSheetDialogTheme;
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        binding = SortMenuFragmentBinding.inflate(inflater, container, false);

        Context context = requireContext();
        // Options are built only while the list is empty, so this sheet instance creates its
        // option views only once.
        if (optionViews.isEmpty()) {
            // Switching on a null tab throws a NullPointerException, so the tab must come from the
            // constructor or the saved state.
            switch (tab) {
                case COLLECTION:
                    addCollectionOptions(context);
                    break;
                case WISHLIST:
                    addWishlistOptions(context);
                    break;
                case DOWNLOADS:
                    addDownloadOptions(context);
                    break;
                case PLAYLISTS:
                    addPlaylistOptions(context);
                    break;
            }
        }
        return binding.getRoot();
    }

    public final void addCollectionOptions(Context context) {
        CollectionSort currentSort = ModelController.getInstance().getCollectionSort();

        CollectionSort[] collectionOptions = {
                CollectionSort.ADDED_DATE, CollectionSort.PLAY_COUNT,
                CollectionSort.PLAY_DATE, CollectionSort.ALPHABETICAL_TITLE,
                CollectionSort.ALPHABETICAL_ARTIST
        };
        for (CollectionSort current: collectionOptions) {
            SortMenuOptionView optionView = new SortMenuOptionView(context);
            optionView.setLabel(current.title());
            // Enum constants are compared by identity, so only the option equal to the stored sort
            // starts out selected; if the stored sort is not among the five listed, none is.
            optionView.setSelected(currentSort == current);
            // The lambda captures this optionView and its sort value, so a tap selects exactly the
            // option that was tapped.
            optionView.setOnClickListener((v) -> selectCollectionOption(optionView, current));
            binding.sortMenu.addView(optionView);
            optionViews.add(optionView);
        }
    }

    public final void selectCollectionOption(SortMenuOptionView view, CollectionSort newOption) {
        // Clearing and setting selection in one pass leaves exactly one option selected, the
        // tapped view, because views are compared by reference.
        for (SortMenuOptionView optionView : optionViews) {
            optionView.setSelected(optionView == view);
        }
        ModelController.getInstance().setCollectionSort(newOption);

        // UI beat, then
        dismissAfterDelay(view);
    }

    public final void addWishlistOptions(Context context) {
        AddedCollectionSort currentSort = ModelController.getInstance().getWishlistSort();

        // The wishlist offers only added-date and the two alphabetical orders, with no play-based
        // sorts.
        AddedCollectionSort[] wishlistOptions = {
                AddedCollectionSort.ADDED_DATE,
                AddedCollectionSort.ALPHABETICAL_TITLE,
                AddedCollectionSort.ALPHABETICAL_ARTIST
        };
        for (AddedCollectionSort current: wishlistOptions) {
            SortMenuOptionView optionView = new SortMenuOptionView(context);
            optionView.setLabel(current.title());
            optionView.setSelected(currentSort == current);
            optionView.setOnClickListener((v) -> selectWishlistOption(optionView, current));
            binding.sortMenu.addView(optionView);
            optionViews.add(optionView);
        }
    }

    public final void selectWishlistOption(SortMenuOptionView view, AddedCollectionSort newOption) {
        for (SortMenuOptionView optionView : optionViews) {
            optionView.setSelected(optionView == view);
        }
        ModelController.getInstance().setWishlistSort(newOption);

        // UI beat, then
        dismissAfterDelay(view);
    }

    public final void addDownloadOptions(Context context) {
        DownloadCollectionSort currentSort = ModelController.getInstance().getDownloadsSort();

        // Downloads sort by download date instead of added date and have no artist ordering.
        DownloadCollectionSort[] downloadsOptions = {
                DownloadCollectionSort.DOWNLOAD_DATE,
                DownloadCollectionSort.PLAY_COUNT,
                DownloadCollectionSort.PLAY_DATE,
                DownloadCollectionSort.ALPHABETICAL_TITLE,
        };
        for (DownloadCollectionSort current: downloadsOptions) {
            SortMenuOptionView optionView = new SortMenuOptionView(context);
            optionView.setLabel(current.title());
            optionView.setSelected(currentSort == current);
            optionView.setOnClickListener((v) -> selectDownloadOption(optionView, current));
            binding.sortMenu.addView(optionView);
            optionViews.add(optionView);
        }
    }

    public final void selectDownloadOption(SortMenuOptionView view, DownloadCollectionSort newOption) {
        for (SortMenuOptionView optionView : optionViews) {
            optionView.setSelected(optionView == view);
        }
        ModelController.getInstance().setDownloadsSort(newOption);

        // UI beat, then
        dismissAfterDelay(view);
    }

    public final void addPlaylistOptions(Context context) {
        UpdatedCollectionSort currentSort = ModelController.getInstance().getPlaylistSort();

        // Playlists sort by modification date, followed by the play-based and title orders.
        UpdatedCollectionSort[] playlistOptions = {
                UpdatedCollectionSort.MOD_DATE,
                UpdatedCollectionSort.PLAY_COUNT,
                UpdatedCollectionSort.PLAY_DATE,
                UpdatedCollectionSort.ALPHABETICAL_TITLE
        };

        for (UpdatedCollectionSort current: playlistOptions) {
            SortMenuOptionView optionView = new SortMenuOptionView(context);
            optionView.setLabel(current.title());
            optionView.setSelected(currentSort == current);
            optionView.setOnClickListener((v) -> selectPlaylistOption(optionView, current));
            binding.sortMenu.addView(optionView);
            optionViews.add(optionView);
        }
    }

    public final void selectPlaylistOption(SortMenuOptionView view, UpdatedCollectionSort newOption) {
        for (SortMenuOptionView optionView : optionViews) {
            optionView.setSelected(optionView == view);
        }
        // Playlist choices are stored through setPlaylistsSort, while the builder reads them back
        // through getPlaylistSort.
        ModelController.getInstance().setPlaylistsSort(newOption);

        // UI beat, then
        dismissAfterDelay(view);
    }

    public final void dismissAfterDelay(View view) {
        // Posting the dismissal on the tapped view lets the new selection show for 100 ms before
        // the sheet closes.
        view.postDelayed(this::dismiss, 100L);
    }
}
