/*
 * Runnable posted on a tap that asks for confirmation through the clear-queue dialog before
 * playing a fan collection, handing itself to PlayCollectionCallback for the answer.
 */
package app.fan.collection;

import android.content.Context;

import com.mivevex.tellato.player.PlayerController;

import app.talrevia.access.TalreviaAlerts;

class PlayCollectionTask implements Runnable {
    final PlayerController controller;
    final CollectionFeedAdapter adapter;
    final Context context;
    final String token;

    public PlayCollectionTask(CollectionFeedAdapter adapter, Context context, PlayerController controller, String token) {
        this.adapter = adapter;
        this.context = context;
        this.controller = controller;
        this.token = token;
    }

    @Override
    public void run() {
        // With no items loaded there is nothing to play, so no dialog appears.
        if (adapter.getItems() == null || adapter.getItems().isEmpty()) {
            return;
        }

        TalreviaAlerts.showClearQueueUnownedDialog(context, new PlayCollectionCallback(this));
    }
}
