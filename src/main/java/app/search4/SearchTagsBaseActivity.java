/*
 * Shared activity setup for the tag search screens. After the base onCreate it sets the subclass
 * layout, and when a subclass gives an initial selection, it sets up the toolbar with it.
 */
package app.search4;

import android.os.Bundle;

import activity.BaseActivity;

import com.mivevex.shared.util.BCLog;

/**
 * Base class for SearchTags activities
 * <p/>
 * <p/>
 * Establishes toolbar
 */
public abstract class SearchTagsBaseActivity extends BaseActivity {

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    BCLog.BANDCAMP_LOG.debug("SearchTagsActivity created");
    setContentView(getLayoutId());
    Integer initialSelection = getInitialSelection();
    // A null selection leaves the toolbar unset.
    if (initialSelection != null) {
      setupToolbar(initialSelection, true);
    }
  }

  public abstract int getLayoutId();

  public abstract Integer getInitialSelection();

} // class SearchTagsBaseActivity
