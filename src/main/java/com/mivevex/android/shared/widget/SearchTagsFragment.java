/*
 * Abstract fragment that runs an autocomplete search over either tags or locations and returns the
 * tapped result to the calling activity. It reads the host activity's intent for the data type and
 * the starting query, and connects an action-bar search field whose edits feed setQuery. For
 * ACTION_PICK intents it builds the list adapter and a click handler for that type. Queries of two
 * or more characters go to a subclass autocomplete method, and results are shown only if their
 * query is still the latest; shorter queries clear the list. A tap packs the chosen item into a
 * result intent, hides the keyboard and finishes the activity with RESULT_OK.
 */
package com.mivevex.android.shared.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mivevex.android.shared.BCFragment;
import com.mivevex.android.shared.IteratingSearchQueryListener;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.List;

public abstract class SearchTagsFragment extends BCFragment {

    /**
     * NONE marks an intent with no type; applyIntent then skips setup.
     */
    public static final int NONE = 0;
    public static final int TAG = 1;
    public static final int LOCATION = 2;

    Activity mActivity;
    ListView mListView;
    ArrayAdapter mAdapter;
    /**
     * The ArrayAdapter is built over this same list, so setItems changes it in place instead of
     * replacing it.
     */
    List<ResultItem> mResultItems = new ArrayList<>(10);

    int mDataType;
    String mQuery;

    public interface SearchTagsResult {
        void onSuccess(List<ResultItem> result);
    }

    public class ResultItem {

        String mName;
        String mValue;
        Long mID;

        public ResultItem(String name, String value, Long id) {
            mName = name;
            mValue = value;
            // A null id is stored as 0.
            mID = (id != null) ? id : 0;
        }

        public String getName() { return mName; }
        public String getValue() { return mValue; }
        public Long getID() { return mID; }

        @Override
        public String toString() {
            // ArrayAdapter shows each item's toString in the row, so rows show the name.
            return mName;
        }
    }

    public Intent intentForTagItem(ResultItem result) {
        Intent intent = new Intent();
        intent.putExtra("tagName", result.getName());
        intent.putExtra("tagValue", result.getValue());
        intent.putExtra("tagID", result.getID());
        return intent;
    }

    public Intent intentForLocationItem(ResultItem result) {
        Intent intent = new Intent();
        intent.putExtra("locationName", result.getName());
        intent.putExtra("locationValue", result.getValue());
        intent.putExtra("locationID", result.getID());
        return intent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getFragmentLayoutID(), container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();

        Intent intent = mActivity.getIntent();
        // The hint falls back to the TAG text, while applyIntent falls back to NONE and then sets
        // up no list.
        int dataType = intent.getIntExtra("type", TAG);

        String hintText = mActivity.getString(getHintTextID(dataType));
        // Every edit in the search field is routed to setQuery.
        setupActionBarSearch(hintText, intent.getStringExtra("query"), getSearchActionBarViewID(), getSearchViewID(), true, new IteratingSearchQueryListener.ChangeHandler() {
            @Override
            public void onQueryChanged(String query) {
                setQuery(query);
            }
        });

        // This runs after onCreateView, so getView in setup has a view to search.
        applyIntent(intent);
    }

    public void applyIntent(Intent intent) {
        // Only ACTION_PICK intents set up the list; otherwise mDataType stays 0 and no adapter is
        // created.
        if (intent != null && Intent.ACTION_PICK.equals(intent.getAction())) {
            mDataType = intent.getIntExtra("type", NONE);
            if (mDataType == NONE) {
                BCLog.uiLog.w("SearchTags intent: missing 'type'");
            }
            else {
                BCLog.uiLog.d("SearchTags intent: applying mDataType " + mDataType);
                setup(mDataType, intent.getStringExtra("query"));
            }
        }
    }

    public void setup(int dataType, String initialQuery) {
        BCLog.uiLog.d("SearchTags: setup");

        View v = getView();
        if (v == null) {
            BCLog.uiLog.w("SearchTags setup: missing view");
        }
        else {
            mListView = (ListView) v.findViewById(getSearchTagsViewID());
            mAdapter = new ArrayAdapter<>(mListView.getContext(), getSearchTagsItemLayoutID(), mResultItems);
            mListView.setAdapter(mAdapter);

            // Any other type still gets an adapter but no click handler.
            switch (dataType) {
                case TAG:
                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent result = intentForTagItem(mResultItems.get(position));
                            BCLog.uiLog.w("SearchTagsFragment tag tap");
                            // The soft keyboard is hidden before the activity finishes and hands
                            // back its result.
                            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            mActivity.setResult(Activity.RESULT_OK, result);
                            mActivity.finish();
                        }
                    });
                    break;

                case LOCATION:
                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent result = intentForLocationItem(mResultItems.get(position));
                            BCLog.uiLog.w("SearchTagsFragment location tap");
                            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            mActivity.setResult(Activity.RESULT_OK, result);
                            mActivity.finish();
                        }
                    });
                    break;
            }

            // Runs the intent's starting query, or clears the list if there is none.
            setQuery(initialQuery);
        }
    }

    public void setQuery(final String query) {
        BCLog.uiLog.d("SearchTags: new query " + query);
        // Holds the latest query so that late callbacks for older queries can be recognised and
        // dropped.
        mQuery = query;

        // A null query or a one-character query such as "a" clears the list; "ab" starts a search.
        if (query != null && query.length() >= 2) {
            switch (mDataType) {
                case TAG:
                    tagAutocomplete(query, new SearchTagsResult() {
                        @Override
                        public void onSuccess(List<ResultItem> results) {
                            // Example: if the user types "ca" then "cat" and the results for "ca"
                            // come back last, mQuery is "cat", so those results are dropped.
                            if (query.equals(mQuery)) {
                                setItems(results);
                            }
                        }
                    });
                    break;

                case LOCATION:
                    locationAutocomplete(query, new SearchTagsResult() {
                        @Override
                        public void onSuccess(List<ResultItem> results) {
                            if (query.equals(mQuery)) {
                                setItems(results);
                            }
                        }
                    });
                    break;
            }
        }
        else {
            BCLog.uiLog.d("SearchTags: query empty (or too short), clearing: " + query);
            setItems(null);
        }
    }

    public void setItems(List<ResultItem> results) {
        if (results == null) {
            // Null is treated as an empty result, so the list is cleared.
            results = new ArrayList<ResultItem>(10);
        }

        mResultItems.clear();
        mResultItems.addAll(results);
        // Before setup there is no adapter; the backing list is still updated, and the adapter
        // created later over it shows these items.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            // Each new result set scrolls back to the first row.
            mListView.smoothScrollToPosition(0);
        }
    }

    public abstract int getFragmentLayoutID();
    public abstract int getSearchViewID();
    public abstract int getSearchActionBarViewID();
    public abstract int getSearchTagsViewID();
    public abstract int getSearchTagsItemLayoutID();
    public abstract int getHintTextID(int dataType);

    /**
     * Implementations deliver results through result.onSuccess; setQuery drops results that arrive
     * for an older query.
     */
    public abstract void tagAutocomplete(String query, SearchTagsResult result);
    public abstract void locationAutocomplete(String query, SearchTagsResult result);
}
