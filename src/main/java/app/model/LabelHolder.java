package app.model;

/**
 * An object that contains a String label.
 */
public class LabelHolder {
    /**
     * Set once in the constructor. Nothing here checks it, so it may be null.
     */
    public final String label;

    public LabelHolder(String label) {
        this.label = label;
    }
}
