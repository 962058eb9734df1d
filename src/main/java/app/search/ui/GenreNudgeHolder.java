/*
 * Binds a genre suggestion card in search results. Two texts are filled from string-resource
 * templates by substituting the genre's search text, and tapping the card submits the genre's
 * normalized name as a query. The listener also receives the suggestion position passed to bind,
 * so the caller decides what that position means.
 */
package app.search.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.shared.data.Genre;

import app.search.SearchResultsAdapter;

/**
 *  Holder for genre nudge card.
 */
public class GenreNudgeHolder extends RecyclerView.ViewHolder {
    public final View container;
    public final TextView nudgeText;
    public final TextView ignoreNudgeText;

    public GenreNudgeHolder(View itemView) {
        super(itemView);

        container = itemView.findViewById(R.id.container);
        nudgeText = (TextView) itemView.findViewById(R.id.text);
        ignoreNudgeText = (TextView) itemView.findViewById(R.id.text2);
    }

    public void bind(final Genre genre, final SearchResultsAdapter.SearchResultListener listener, final int suggestionPosition) {
        final String searchText = genre.getSearchText();

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The submitted query is the normalized name, not the text shown on the card.
                String query = genre.normalizedName;
                listener.onQuerySubmitted(query, suggestionPosition);
            }
        });
        String nudgeTextTemplate = TellaTo.getInstance().getResources().getString(R.string.search_discover_nudge_template);

        // String.replace swaps every occurrence of a placeholder, and a template without that
        // placeholder passes through unchanged.
        String nudge = nudgeTextTemplate.replace("{{genre_name}}", genre.searchText);
        nudge = nudge.replace("{{genre_search}}", searchText);
        nudgeText.setText(nudge);

        String ignoreNudgeTextTemplate = TellaTo.getInstance().getResources().getString(R.string.search_discover_nudge_template_ignore);

        String ignoreNudge = ignoreNudgeTextTemplate.replace("{{genre_name}}", genre.searchText);
        ignoreNudge = ignoreNudge.replace("{{genre_search}}", searchText);
        ignoreNudgeText.setText(ignoreNudge);
    }

}
