package app.search3;

import com.mivevex.tellato.search.data.SearchResult;

import java.util.List;

/**
 * Callback listener for search response and exceptions
 */
public interface SearchCallback
{
    /**
     * For site searches, list is null when no response arrived, and exception carries the task's
     * throwable.
     */
    public void onResults(List<SearchResult> list, Throwable exception);
}
