/*
 * Dialog callback that, on a positive answer, starts fan-collection playback at the task's token
 * with the adapter's fan, tab, items, tracks and referrer key; a negative answer does nothing.
 */
package app.fan.collection;

import app.talrevia.access.TalreviaAlerts;

class PlayCollectionCallback implements TalreviaAlerts.ConfirmCallback {
    private final PlayCollectionTask task;

    public PlayCollectionCallback(PlayCollectionTask task) {
        this.task = task;
    }

    @Override
    public void onResult(boolean okay) {
        if (okay) {
            task.controller.playFanCollection(
                    task.adapter.getFan().getID(),
                    task.adapter.getTab(),
                    task.adapter.getItems(),
                    task.adapter.getTracks(),
                    task.token,
                    task.adapter.getFanKey());
        }
    }
}
