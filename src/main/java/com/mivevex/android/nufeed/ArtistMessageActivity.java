/*
 * Shows one artist message story by giving StoryActivity its layout, action bar layout and title
 * resources. It also adds a delete option when the message was posted by the band that holds the
 * current subscription. Choosing delete asks for confirmation, then calls the subscriptions
 * deleteMessage promise with the story id. On success the screen closes through onBackPressed; on
 * failure the menu item is turned back on, the error is logged and a toast is shown.
 */
package com.mivevex.android.nufeed;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.mivevex.android.R;
import com.mivevex.android.model.feed.SubscriptionMessageFeedStory;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.ViewUtils;

public class ArtistMessageActivity extends StoryActivity
{
    @Override
    protected int getActivityLayout()
    {
        return R.layout.artist_message_activity;
    }

    @Override
    protected int getActionBarLayout()
    {
        return R.layout.artist_message_action_bar;
    }

    @Override
    protected int getActionBarTitle()
    {
        return R.string.artist_message_activity_label;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, final MenuItem item)
    {
        // Only the delete item is handled here and reported as consumed with true; any other item
        // falls through to the superclass.
        if (item.getItemId() == R.id.artist_message_delete) {
            mApp.views().popupConfirm(this, R.string.artist_message_delete_prompt, new ViewUtils.ConfirmationHandler() {
                @Override
                public void onPromptConfirmed() {
                    // Disabling the item before the request starts stops a second tap from sending
                    // another delete while the first is pending.
                    item.setEnabled(false);
                    mApp.subscriptions().deleteMessage(mStory.getStoryId())
                            .addSuccessListener(new Promise.MainThreadSuccessListener<Void>() {
                                @Override
                                public void onSuccessOnMainThread(Void data) {
                                    // The story on screen no longer exists once the delete
                                    // succeeds, so the screen is closed.
                                    onBackPressed();
                                }
                            }).addFailureListener(new Promise.MainThreadFailureListener() {
                                @Override
                                public void onFailureOnMainThread(String message, Throwable err) {
                                    // Re-enabling the item lets the user retry after a failed
                                    // delete.
                                    item.setEnabled(true);
                                    BCLog.e(message, err);
                                    Toast.makeText(ArtistMessageActivity.this, R.string.artist_delete_message_error, Toast.LENGTH_LONG).show();
                                }
                            });
                }

                @Override
                public void onPromptCanceled() { }
            });

            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // only the band that posted the message gets the delete option
        if (mApp.subscriptions().isBandWithSubscription()) {
            // The cast expects mStory to hold a SubscriptionMessageFeedStory. The menu is inflated
            // only when the message's band id equals the id of the subscribed band's data.
            if (((SubscriptionMessageFeedStory) mStory).band.bandId == mApp.subscriptions().getBandData().getId()) {
                getMenuInflater().inflate(R.menu.artist_message_options, menu);
            }
        }

        // The superclass still runs when nothing was inflated, so its menu handling applies either
        // way.
        return super.onCreateOptionsMenu(menu);
    }
}
