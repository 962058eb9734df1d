package app.text2;

/**
 * Receives a call when its activity dehydrates (on stop) and another when it hydrates again (on resume).
 */
public interface TextStateListener {

    void onDehydrate();
    void onHydrate();
}
