/*
 * Abstract activity base that logs its creation, sets its content view from the layout id the
 * subclass gives, and calls setupToolbar only when getToolbarID returns a non-null id.
 */
package com.mivevex.android.shared.widget;

import android.os.Bundle;

import com.mivevex.android.shared.BCActivity;
import com.mivevex.shared.util.BCLog;

public abstract class SearchTagsActivity extends BCActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BCLog.defaultLog.d("SearchTagsActivity created");

        setContentView(getActivityLayoutID());

        Integer tbID = getToolbarID();
        if (tbID != null) {
            setupToolbar(tbID, true);
        }
    }

    public abstract int getActivityLayoutID();

    public abstract Integer getToolbarID();

}
