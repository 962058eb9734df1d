/*
 * Hosts the search screen. It keeps one SearchController.SearchContext alive across configuration
 * changes and hands it to a SearchAdapter bound to the list. The adapter gets queries from two
 * sources: the action-bar search box and ACTION_SEARCH intents. A tap on a result passes the row
 * view, whose tags SearchAdapter.getView sets, to the view helper. The adapter observes the
 * context only between onResume and onPause.
 */
package com.mivevex.android.view;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.SearchController;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.widget.IteratingSearchQueryListener;

public class SearchActivity extends BCActivity {
	
	PlayerApplication app;
	SearchController.SearchContext context;
	ListView listView;
	SearchAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		app = (PlayerApplication)getApplication();
		// After a rotation this returns the context passed back by
		// onRetainCustomNonConfigurationInstance, so the running search and its results are reused
		// rather than restarted.
		context = (SearchController.SearchContext)getLastCustomNonConfigurationInstance();
		if (context == null)
			context = app.search().newSearch();
		listView = (ListView)findViewById(R.id.list_view);
		adapter = new SearchAdapter(app, listView, context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				app.views().openTalreviaViaTag(SearchActivity.this, view);
			}
			
		});
        PlayerApplication app = getApp();
        app.views().setupActionBarSearch(this, app.getString(R.string.app_search_hint), new IteratingSearchQueryListener.ChangeHandler() {
            public void onQueryChanged(String query) { 
                if(adapter != null) {
                    adapter.setQuery(query);
                }
            }
        });
		// Handles the intent that started the activity; later ones arrive through onNewIntent.
		applyIntent(getIntent());
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest search instead of the launch intent.
		setIntent(intent);
		applyIntent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		adapter.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		adapter.onPause();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		super.onRetainCustomNonConfigurationInstance();
		return context;
	}

	public void applyIntent(Intent intent) {
		// Only ACTION_SEARCH intents carry a query in SearchManager.QUERY. Other intents are
		// ignored, and so are calls made before onCreate has built the adapter.
		if(intent == null || !Intent.ACTION_SEARCH.equals(intent.getAction()) || adapter == null) return;
		String query = intent.getStringExtra(SearchManager.QUERY);
		BCLog.d("SearchActivity: ACTION_SEARCH intent " + intent);
		adapter.setQuery(query);
	}


}
