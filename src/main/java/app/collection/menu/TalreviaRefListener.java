package app.collection.menu;

/**
 * Holds the TalreviaFragment that owns this listener.
 */
public final class TalreviaRefListener implements TalreviaFragment.TrackActionListener {
    public final TalreviaFragment owner;

    public TalreviaRefListener(TalreviaFragment owner) {
        this.owner = owner;
    }

}
