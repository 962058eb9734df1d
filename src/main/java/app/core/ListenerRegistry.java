/*
 * Pairs a fixed owner with a LinkedHashSet of listeners, which keeps insertion order and drops
 * duplicates.
 */
package app.core;

import model.Owner;

import java.util.LinkedHashSet;

public final class ListenerRegistry {
    public final Owner owner;
    public final LinkedHashSet listeners;

    public ListenerRegistry(Owner owner) {
        this.owner = owner;
        this.listeners = new LinkedHashSet();
    }
}
