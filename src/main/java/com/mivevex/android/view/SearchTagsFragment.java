/*
 * Fills the hooks of SearchTagsBaseFragment with this screen's resource ids and with the network
 * work for tag and location searches. searchTags and searchLocations send the query to the search
 * API and, on the main thread, turn the JSON reply into SearchItem lists for the callback, or pass
 * failures to its onError. onQueryError picks the failure display: an offline illustration with
 * retry when the list is empty, an offline snackbar when it has items, or a toast for errors other
 * than IOException. createTagResult and createLocationResult package a chosen item as a JSON
 * string in a result Intent.
 */
package com.mivevex.android.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverCustomGenre;
import com.mivevex.android.discover.model.DiscoverCustomItem;
import com.mivevex.android.discover.model.DiscoverCustomLocation;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.OfflineMessageView;
import com.mivevex.shared.util.BCLog;

import api.Apis;
import api.Controllers;
import app.search4.SearchTagsBaseFragment;
import ui.status.OfflineMessageAdapter;
import ui.status.ProgressAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search view for tags and locations
 */

public class SearchTagsFragment extends SearchTagsBaseFragment {

    /**
     * Set in onActivityCreated and used as the toast's context.
     */
    public TellaTo app;

    /**
     * Retry swaps in a progress adapter and re-sends the current query through onQueryChanged; the
     * offline dialog call runs whether or not the list was found.
     */
    public View.OnClickListener retryClickListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View view = getView();
            if (view != null) {
                RecyclerView recyclerView = view.findViewById(getRecyclerViewId());
                if (recyclerView != null) {
                    recyclerView.setAdapter(new ProgressAdapter());
                    onQueryChanged(getQuery());
                }
            }

            OfflineMessageView.showOfflineDialog();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // app is used by the toast, so errors reported before this runs would
        // see null.
        app = (TellaTo) getActivity().getApplication();
    }

    @Override
    public int getLayoutId() {
        return R.layout.searchtags_fragment;
    }

    @Override
    public int getDataTypeTitleId(int dataType) {
        int resId = R.string.discover_tags_hint;
        // Data type 2 selects the locations hint; every other value gets the tags hint.
        if (dataType == 2) {
            resId = R.string.discover_locations_hint;
        }
        return resId;
    }

    @Override
    public int getSearchHintId() {
        return R.layout.action_bar_search;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.searchtags_item;
    }

    @Override
    public int getRecyclerViewId() {
        return R.id.searchtags_view;
    }

    @Override
    public int getSearchViewId() {
        return R.id.search_search_view;
    }

    @Override
    public Intent createLocationResult(SearchItem result) {
        // The item's JSON form travels as a string under the "location" extra, so the receiver
        // must parse it back.
        DiscoverCustomItem item = new DiscoverCustomLocation(result.getId(), result.getValue(), result.getValue());
        Intent intent = new Intent();
        intent.putExtra("location", item.toJSON().toString());
        return intent;
    }

    @Override
    public Intent createTagResult(SearchItem result) {
        // Same packaging as locations, but built as a genre and stored under the "tag" extra.
        DiscoverCustomItem item = new DiscoverCustomGenre(result.getId(), result.getValue(), result.getName());
        Intent intent = new Intent();
        intent.putExtra("tag", item.toJSON().toString());
        return intent;
    }

    @Override
    public void searchLocations(String query, final ResultCallback callback) {
        Apis.getSearchApi().searchGeonames(query)
                .addSuccessListener(new Promise.MainThreadSuccessListener<JSONObject>() {
                    @Override
                    public void onSuccessOnMainThread(JSONObject json) {
                        // With no "results" array, the callback gets an empty list.
                        JSONArray locations = json.optJSONArray("results");

                        // A reply without a "results" array still completes the search, with an
                        // empty list instead of an error.
                        if (locations == null) {
                            BCLog.BANDCAMP_LOG.warn("SearchLocations: tag lookup got null results");
                            callback.onResults(new ArrayList<SearchItem>());
                            return;
                        }

                        BCLog.BANDCAMP_LOG.debug("SearchTags: location lookup results " + json.toString());

                        List<SearchItem> results = new ArrayList<>(locations.length());
                        for (int i = 0, c = locations.length(); i < c; i++) {
                            JSONObject object = locations.optJSONObject(i);
                            // optString and optLong give "" and 0 for missing fields, so entries
                            // with absent keys are still added rather than skipped.
                            SearchItem result = new SearchItem(object.optString("fullname"), object.optString("name"), object.optLong("id"));
                            results.add(result);
                        }

                        callback.onResults(results);
                    }
                })
                .addFailureListener(new Promise.MainThreadFailureListener() {
                    @Override
                    public void onFailureOnMainThread(String description, Throwable cause) {
                        callback.onError(description, cause);
                    }
                });
    }

    @Override
    public void onQueryError(String message, Throwable t) {
        // IOException is taken as lost connectivity; any other throwable shows its message
        // instead.
        if (t instanceof IOException) {
            // With no items, show an offline message in the list; otherwise notify that we're offline.
            if (isItemsEmpty()) {
                View view = getView();
                if (view == null) {
                    return;
                }

                RecyclerView recyclerView = view.findViewById(R.id.searchtags_view);

                // Create adapter with offline message illustration
                OfflineMessageAdapter adapter = new OfflineMessageAdapter(view.getContext(), R.color.shared_white, retryClickListener);

                // Show in recycler view
                recyclerView.setAdapter(adapter);
            } else {
                // With items already listed, they stay visible and only a snackbar reports being
                // offline.
                Controllers.getViewUtils().showOfflineSnackbar(getActivity());
            }
        } else {
            // Other errors: show the message in a toast
            Toast toast = Toast.makeText(app, message, Toast.LENGTH_SHORT);
            // Toast sits at top center, pushed down by 50 dp converted to pixels.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int)Controllers.getViewUtils().dpToPx(50));
            toast.show();
        }
    }

    @Override
    public void searchTags(String query, final ResultCallback callback) {
        Apis.getSearchApi().searchTags(query)
                .addSuccessListener(new Promise.MainThreadSuccessListener<JSONObject>() {
                    @Override
                    public void onSuccessOnMainThread(JSONObject json) {
                        // Tags come from a "matches" array; with none, the callback gets an empty
                        // list as with locations.
                        JSONArray tags = json.optJSONArray("matches");

                        if (tags == null) {
                            BCLog.BANDCAMP_LOG.warn("SearchLocations: tag lookup got null results");
                            callback.onResults(new ArrayList<SearchItem>());
                            return;
                        }

                        BCLog.BANDCAMP_LOG.debug("SearchTags: tag lookup results " + json.toString());

                        List<SearchItem> results = new ArrayList<>(tags.length());
                        for (int i = 0, c = tags.length(); i < c; i++) {
                            JSONObject object = tags.optJSONObject(i);

                            // Get normalized name
                            String name;

                            // isNull is true for both a missing key and a JSON null, so either
                            // case leaves the name null and the entry is dropped below.
                            if (object.isNull("norm_name")) {
                                name = null;
                            } else {
                                // Locale.US keeps lowercasing the same on every device locale;
                                // under a Turkish locale, for example, "I" would lower to a
                                // dotless i.
                                name = object.optString("norm_name").toLowerCase(Locale.US);
                            }

                            // Get display name
                            String display;

                            if (object.isNull("display_name")) {
                                display = null;
                            } else {
                                display = object.optString("display_name").toLowerCase(Locale.US);
                            }

                            // optLong yields 0 when display_tag_id is absent.
                            long id = object.optLong("display_tag_id");

                            // skip entries missing either name
                            if (name != null && display != null) {
                                SearchItem result = new SearchItem(display, name, id);
                                results.add(result);
                            }
                        }

                        // Result order follows the "matches" array, minus the dropped entries.
                        callback.onResults(results);
                    }
                })
                .addFailureListener(new Promise.MainThreadFailureListener() {
                    @Override
                    public void onFailureOnMainThread(String description, Throwable cause) {
                        callback.onError(description, cause);
                    }
                });
    }
}
