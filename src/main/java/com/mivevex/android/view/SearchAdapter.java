/*
 * Binds the result list of a shared SearchController.SearchContext to a ListView. setQuery hands a
 * query to the context, and the context's observable later calls update with a SearchEvent, which
 * refreshes the rows and scrolls back to the top. shownQuery remembers which query the rows
 * reflect, so onResume can redraw when the context's query changed while the adapter was
 * unregistered. Each row shows art, artist and title, with matched characters highlighted by
 * getAnnotatedText, and carries view tags for click handling.
 */
package com.mivevex.android.view;

import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.CollectionController;
import com.mivevex.android.controller.SearchController;
import com.mivevex.android.model.search.AbstractSiteSearchResult;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.android.widget.CachedImageView;

import java.util.Observable;
import java.util.Observer;

/** Adapter that shows the results of a search context and refreshes when the search changes */
public class SearchAdapter extends BaseAdapter implements Observer {
	
    protected PlayerApplication app;
    protected LayoutInflater layoutInflater;
    
    protected ListView listView;
    
    protected SearchController.SearchContext context;
    
    /**
     * The query the list last redrew for; onResume compares it with context.query.
     */
    protected String shownQuery;
    
    /**
     * Localized quote marks from resources, wrapped around titles in getView.
     */
    protected String openQuote;
	protected String closeQuote;
    
    public SearchAdapter(PlayerApplication app, ListView listView, SearchController.SearchContext context) {
    	this.app = app;
        this.layoutInflater = LayoutInflater.from(app);
        this.listView = listView;
        this.context = context;
        if(this.context.query != null)
        	this.shownQuery = this.context.query;
        Resources r = app.getResources();
    	openQuote = r.getString(R.string.util_open_quote);
    	closeQuote = r.getString(R.string.util_close_quote);
    }
    
    public void setQuery(String query) {
    	// No results are read here; they arrive through update once the context notifies its
    	// observers.
    	context.search(query);
    }
    
    public int getCount() {
       // Reports zero rows while there is no context or no results, so the list shows empty
       // instead of failing.
       return context != null && context.results != null ? context.results.size() : 0;
    }

    public AbstractSiteSearchResult getItem(int position) {
        return context != null && context.results != null ? context.results.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	View cellView = convertView;
        if (cellView == null) {
            // Inflated only when no recycled view is offered; a reused view keeps its earlier text
            // and tags until they are overwritten below.
            cellView = layoutInflater.inflate(R.layout.search_result_item_view, null);
        }
        if(context == null || context.results == null)
        	return cellView;
        ViewUtils views = app.views();
        AbstractSiteSearchResult item = context.results.get(position);
        if(item instanceof SearchController.SearchResult) {
        	SearchController.SearchResult collectionResult = (SearchController.SearchResult)item;
        	CollectionController.CollectionEntry cItem = collectionResult.item;
	        CachedImageView itemImage = (CachedImageView)cellView.findViewById(R.id.item_image);
	        itemImage.setImageCache("ephemeral_art");
	        // The thumbnail size follows the image view's width from the row layout.
	        itemImage.setThumbSize(itemImage.getLayoutParams().width);
	        itemImage.setImageId(cItem.artID);
	        // An albumID of -1 sends the entry to the second branch, which clears the detail line
	        // and tags the view with the entry's own tag.
	        if( cItem.albumID != -1 ) {
	        	CharSequence titleText;
	        	// A match part of "a" puts the highlight on the artist and leaves the title plain;
	        	// any other value highlights the title instead.
	        	if ("a".equals(item.getMatchPart())) {
		        	views.setText(cellView, R.id.item_artist, getAnnotatedText(cItem.artist, (SearchController.SearchResult)item)); // item artist
		        	titleText = cItem.title;
	        	} else {
		        	views.setText(cellView, R.id.item_artist, cItem.artist); // item artist
		        	titleText = getAnnotatedText(cItem.title, (SearchController.SearchResult)item);
	        	}
	        	titleText = TextUtils.concat(openQuote, titleText, closeQuote); // wrap in quotes
		        views.setText(cellView, R.id.item_title, titleText); // item title
	            CollectionController.CollectionEntry album = app.collection().getCollectionEntry('a', cItem.albumID);
	            if (album != null) {
		        	// The detail line is the localized "from" string, a space, then the album
		        	// title.
		        	titleText = app.getString( R.string.util_talrevia_from ) + " " + album.title;
		        	views.setText(cellView, R.id.item_detail, titleText); // item album
	            }
	            // Clicks open the talrevia named by this tag. For example, albumID 42 gives "a42".
	            cellView.setTag(R.id.item_tag_talrevia_id, "a" + cItem.albumID); // tag for talrevia to load when clicked
	            // A second tag carries the entry's talreviaID as a Long alongside the album tag.
	            cellView.setTag(R.id.item_tag_featured_track_id, Long.valueOf(cItem.talreviaID)); // tag for the featured track of the talrevia
	        } else {
	        	CharSequence titleText;
	        	if ("b".equals(item.getMatchPart())) {
		        	views.setText(cellView, R.id.item_artist, getAnnotatedText(cItem.artist, (SearchController.SearchResult)item)); // item artist
		        	titleText = cItem.title;
	        	} else {
		        	views.setText(cellView, R.id.item_artist, cItem.artist); // item artist
		        	titleText = getAnnotatedText(cItem.title, (SearchController.SearchResult)item);
	        	}
	        	// Only entries whose talreviaType is 't' get quote marks here, while the album
	        	// branch always quotes.
	        	if (cItem.talreviaType == 't')
	        		titleText = TextUtils.concat(openQuote, titleText, closeQuote); // wrap tracks in quotes
		        views.setText(cellView, R.id.item_title, titleText ); // item title
	        	views.setText(cellView, R.id.item_detail, ""); // item album
	            cellView.setTag(R.id.item_tag_talrevia_id, cItem.tag()); // tag for talrevia to load when clicked 
	        }
        	// The plain view tag is set for every collection result, whichever branch ran.
        	cellView.setTag(cItem.tag());
        }
        return cellView;
    }
  
    /** Highlights each character of the text that the search matched, per the result's match details */
    protected CharSequence getAnnotatedText(String text, SearchController.SearchResult item) {
    	CharSequence annoText = null;
    	if (null != item.details) {
    		CharSequence chr = null;
    		int i = 0;
    		int n = item.details.size();
    		// Walks the text and details together, one character per step, and stops at whichever
    		// runs out first. For example, text "Blue" with details [1, 1, 0] gives highlighted
    		// "B" and "l" and plain "u", and the leftover "e" is appended below.
    		while (i < n && !text.isEmpty()) {
    			chr = new SpannableString(text.substring(0, 1));
    			int matchValue = item.details.get(i);
    			// A zero entry gets a fully transparent background (alpha 0x00), and any other
    			// value gets opaque yellow.
    			int color = 0 == matchValue ? 0x00FFFFFF : 0xffFFff00;
    			((SpannableString)chr).setSpan(new BackgroundColorSpan(color), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    			if (null == annoText) {
    				annoText = chr;
    			} else {
    				annoText = TextUtils.concat(annoText, chr);
    			}
    			text = text.substring(1);
    			++i;
    		}
    		// Characters beyond the length of the details list are added without spans.
    		if (text.length() > 0) {
    			annoText = TextUtils.concat(annoText, text);
    		}
    	} else {
    		annoText = text;
    	}
    	return annoText;
    }
  
    public void update(Observable observable, Object data) {
		if(data instanceof SearchController.SearchEvent) {
			shownQuery = ((SearchController.SearchEvent)data).query;
			notifyDataSetChanged();
			// New results always start from the top row.
			listView.setSelection(0);
			// One stats event is recorded for each SearchEvent received.
			app.stats().recordEvent("search");
		}
    }

    public void onResume() {
    	// Registers before the check, so later changes arrive through update, while the check
    	// covers any search that finished while paused.
    	context.observable.addObserver(this);
    	// make sure we show the current data
    	if(context != null && context.query != null && !context.query.equals(shownQuery)) {
    		if(BCLog.on()) BCLog.d("SearchAdapter: installing context on resume");
    		shownQuery = context.query;
    		notifyDataSetChanged();
    	}
    }
    
    public void onPause() {
    	// Unregistering stops the context from calling update while the screen is paused.
    	context.observable.deleteObserver(this);
    }

}
