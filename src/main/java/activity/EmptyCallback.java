package activity;

import callback.Callbacks;

/**
 * Callback that does nothing.
 */
public class EmptyCallback implements Callbacks.Callback { }
