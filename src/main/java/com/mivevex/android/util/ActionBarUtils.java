/*
 * Opens the search screen of RootActivity from the action bar. A search menu tap goes to the
 * collection search. The site search opens only when the device is connected; otherwise it falls
 * back to the collection search for a logged-in user and shows a toast to anyone else. Both
 * searches record the same "search_icon_tap" event and build the same intent, the collection one
 * adding a collection_context flag.
 */
package com.mivevex.android.util;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import com.mivevex.android.R;
import app.auth.LoginController;
import com.mivevex.android.root.RootActivity;
import api.Controllers;
import app.data.ContentTypeRegistry;
import app.stats.StatsController;
import connectivity.ConnectivityMonitor;
import com.mivevex.shared.util.TextUtils;

public class ActionBarUtils {

    /**
     * Returns true only for action_search, which routes to the collection search rather than the
     * site search.
     */
    public static boolean onOptionsItemSelected(Context context, MenuItem item) {
        boolean success = false;
        if (item.getItemId() == R.id.action_search) {
            onCollectionSearchOptionSelected(context);
            success = true;
        }
        return success;
    }

    public static void onSiteSearchOptionSelected(Context context) {
        onSiteSearchOptionSelected(context, null);
    }

    public static void onSiteSearchOptionSelected(Context context, @Nullable String query) {
        if (ConnectivityMonitor.getInstance().isConnected()) {
            StatsController.getInstance().recordEvent("search_icon_tap");

            Intent searchIntent = new Intent(context, RootActivity.class);
            searchIntent.setAction(Intent.ACTION_VIEW);

            //Navigate to the site-wide search screen.
            searchIntent.putExtra("RootActivityStackID", R.id.switcher_browse);
            searchIntent.putExtra(ContentTypeRegistry.dataTypeKey, "search");

            // A null or empty query leaves the extra off, so the search screen gets no starting
            // query.
            if (!TextUtils.isEmpty(query)) {
                searchIntent.putExtra("searchcontainer_query", query);
            }
            context.startActivity(searchIntent);
        } else if (LoginController.isLoggedIn()) {
            //If they're logged in, fall back on the collection search.
            onCollectionSearchOptionSelected(context, query);
        } else {
            Toast t = Toast.makeText(context, R.string.util_warn_connection, Toast.LENGTH_SHORT);
            // Places the toast at the top, 50dp down, converted to pixels for the device density.
            t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) Controllers.getViewUtils().dpToPx(50));
            t.show();
        }
    }

    public static void onCollectionSearchOptionSelected(Context context) {
        onCollectionSearchOptionSelected(context, null);
    }

    public static void onCollectionSearchOptionSelected(Context context, @Nullable String query) {
        StatsController.getInstance().recordEvent("search_icon_tap");

        Intent searchIntent = new Intent(context, RootActivity.class);
        searchIntent.setAction(Intent.ACTION_VIEW);

        //Navigate to the offline collection search screen.
        searchIntent.putExtra(ContentTypeRegistry.dataTypeKey, "search");
        searchIntent.putExtra("RootActivityStackID", R.id.switcher_browse);
        // This flag is the only extra that tells this intent apart from the connected site-search
        // intent.
        searchIntent.putExtra("collection_context", true);

        if (!TextUtils.isEmpty(query)) {
            searchIntent.putExtra("searchcontainer_query", query);
        }
        context.startActivity(searchIntent);
    }
}
