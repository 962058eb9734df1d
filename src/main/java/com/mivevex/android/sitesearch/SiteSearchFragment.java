/*
 * Site-wide form of SearchFragment: it reports the "site" scope, runs queries through the site
 * search controller, and formats overall catalog counts for the stats text. It also manages a
 * genre header at the top of the result list. initGenre must run before showGenre or hideGenre,
 * because both use the views it creates. Tapping the header opens discovery for the genre named by
 * the last showGenre call.
 */
package com.mivevex.android.sitesearch;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.data.Genre;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class SiteSearchFragment extends SearchFragment {
    private View mGenreHeader, mGenreHeaderContents;
    /**
     * Reads mGenreText, which stays null until showGenre has run.
     */
    private View.OnClickListener mGenreClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Controllers.stats().recordEvent("discover_search_tap");
            Controllers.discover().openWithGenre(getActivity(), mGenreText);
        }
    };
    private String mGenreText;

    @Override
    protected void initGenre(View root, LayoutInflater inflater) {
        // Inflated with the list as parent so its layout params fit, but not attached, because
        // addHeaderView adds it.
        mGenreHeader = inflater.inflate(R.layout.site_search_genre_header, getSearchResultsListView(), false);
        getSearchResultsListView().addHeaderView(mGenreHeader);
        mGenreHeader.setOnClickListener(mGenreClickHandler);
        mGenreHeaderContents = mGenreHeader.findViewById(R.id.genre_header_wrapper);
        // Only the inner wrapper is hidden, so the header row stays in the list with nothing
        // showing.
        mGenreHeaderContents.setVisibility(View.GONE);
    }

    @Override
    protected void showGenre(Genre genre, String newText) {
        mGenreText = genre.normalizedName;
        TextView genreText = (TextView) mGenreHeader.findViewById(R.id.genre_header_text);
        // Both header lines fill the same two placeholders: the genre's search text and the query
        // typed by the user.
        genreText.setText(getResources().getString(R.string.site_search_genre_header_template)
                .replace("{{genre_name}}", genre.searchText)
                .replace("{{genre_search}}", newText));
        genreText = (TextView) mGenreHeader.findViewById(R.id.genre_header_text_2);
        genreText.setText(getResources().getString(R.string.site_search_genre_header_template_2)
                .replace("{{genre_name}}", genre.searchText)
                .replace("{{genre_search}}", newText));
        mGenreHeaderContents.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideGenre() {
        mGenreHeaderContents.setVisibility(View.GONE);
    }

    @Override
    protected String getWhereSearching() {
        return "site";
    }

    @Override
    protected Promise<SearchController.SearchResultsResponse> doSearch(String newQuery) {
        return Controllers.search().siteSearch(newQuery);
    }

    @Override
    protected CharSequence getStatsText() {
        NumberFormat formatter = DecimalFormat.getNumberInstance();
        String template = getResources().getString(R.string.search_site_stats_template);
        // Counts are shown in millions, rounded to one decimal place
        double albumCount = Math.round(Controllers.settings().getBandcampAlbumCount()/100000.0)/10.0;
        double trackCount = Math.round(Controllers.settings().getBandcampTrackCount()/100000.0)/10.0;
        // The formatter follows the device locale, so the decimal separator can differ from a
        // period.
        return template.replace("{{album_count}}", formatter.format(albumCount))
                .replace("{{track_count}}", formatter.format(trackCount));
    }

    @Override
    public void onSearchViewClosed() {
        // Closing the search view hides the genre header contents.
        hideGenre();
    }
}
