/*
 * Holds the feed tab and prepared stories until the user answers the clear-queue dialog. Only a
 * confirmed answer hands them, with the task's token, to the player controller.
 */
package app.feed;

import com.mivevex.tellato.feed.FeedController;

import app.talrevia.access.TalreviaAlerts;

import java.util.List;

/** Confirm callback to start playing feed, if confirmed */
final class FeedStartCallback implements TalreviaAlerts.ConfirmCallback {
    private final FeedStartTask task;
    private final FeedController.FeedTab tab;
    private final List feedStories;

    FeedStartCallback(FeedStartTask task, FeedController.FeedTab tab, List feedStories) {
        this.task = task;
        this.tab = tab;
        this.feedStories = feedStories;
    }

    @Override
    public void onResult(boolean confirm) {
        // Declining leaves the current player queue untouched.
        if (confirm) {
            task.controller.playFeed(tab, feedStories, task.token);
        }
    }
}
