package com.mivevex.android.settings.event;

/**
 * Carries no data; receivers react to the event type alone.
 */
public class BioUpdatedEvent { }
