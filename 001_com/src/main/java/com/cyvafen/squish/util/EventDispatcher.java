package com.cyvafen.squish.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds a list of listeners. Iteration works on a snapshot of the list, so listeners may be added or removed while
 * iterating over them.
 */
public class EventDispatcher<E> implements IEventDispatcher<E>, Iterable<E> {
    /**
     * A list, not a set, so listeners are notified in the order they were added; addListener skips
     * duplicates.
     */
    private final List<E> listener = new LinkedList<E>();
    
    public synchronized void addListener (E l) {
        if (!listener.contains(l)) {
            listener.add(l);
        }
    }
    
    public synchronized void removeListener (E l) {
        listener.remove(l);
    }
    
    public synchronized Iterable<E> getItems() {
        // Both getItems and iterator return a copy taken under the lock, so changes to the
        // listener list during iteration do not affect it.
        return Collections.unmodifiableList(new ArrayList<E>(listener));
    }
    
    @Override
    public synchronized Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<E>(listener)).iterator();
    }
}
