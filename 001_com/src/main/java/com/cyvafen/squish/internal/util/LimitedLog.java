/*
 * Keeps a bounded, timestamped in-memory log and pushes each new entry to registered listeners.
 * append stamps the text, stores it, trims old entries in bulk once the list grows past about 110%
 * of the limit, then notifies listeners; getContent hands out a read-only snapshot.
 */
package com.cyvafen.squish.internal.util;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.util.EventDispatcher;
import com.cyvafen.squish.util.IEventDispatcher;
import com.cyvafen.squish.util.ILogBuffer;
import com.cyvafen.squish.util.ILogListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LimitedLog implements ILogBuffer {
	private List<String> log = new ArrayList<String>();
	private final int logSizeLimit;
	private final int logSizeUpperLimit;
	private final IEventDispatcher<ILogListener> listeners = new EventDispatcher<ILogListener>();

	/**
	 *
	 * @param limit
	 *            limit of how many entries (strings) to store
	 */
	public LimitedLog(final int limit) {
		logSizeLimit = limit;
		// Trimming waits for this margin so the list is copied once per batch rather than on every
		// append; a limit of 100 gives 110.
		logSizeUpperLimit = (int) Math.round(limit * 1.1);
		reset();
	}

	@Override
	public synchronized void reset() {
		log.clear();
	}

	static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	@Override
	public synchronized void append(final String s) {
		final String entry = String.format("[%s] %s", dateFormatter.format(new Date()), s);
		log.add(entry);
		if (log.size() > logSizeUpperLimit) {
			// With limit 100, the 111th entry triggers this: subList(11, 111) keeps the newest 100
			// and drops the oldest 11.
			log = new ArrayList<String>(log.subList(log.size() - logSizeLimit, log.size()));
		}
		notifyListeners(entry);
	}

	private void notifyListeners(final String s) {
		for (final ILogListener l : listeners.getItems()) {
			try {
				l.msgReceived(s);
			} catch (final Throwable t) {
				Logging.logException(t);
			}
		}
	}

	@Override
	public synchronized Collection<String> getContent() {
		return Collections.unmodifiableList(new ArrayList<String>(log));
	}

	@Override
	public void addLogListener(final ILogListener l) {
		listeners.addListener(l);
	}

	@Override
	public void removeLogListener(final ILogListener l) {
		listeners.removeListener(l);
	}

}
