package com.cyvafen.squish.util;

/**
 * A list of listeners to be told of events.
 */
public interface IEventDispatcher<E> {
    void addListener(E l);

    void removeListener(E l);

    /**
     * The listeners currently registered, to be told of the next event.
     */
    Iterable<E> getItems();
}
