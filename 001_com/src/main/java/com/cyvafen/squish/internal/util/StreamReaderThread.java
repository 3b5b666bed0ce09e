package com.cyvafen.squish.internal.util;

import com.cyvafen.squish.Logging;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits a byte stream into lines ending in \n or \r\n; a lone \r is kept as data.
 */
public abstract class StreamReaderThread implements Runnable {
	private final InputStream stream;

	public StreamReaderThread(final InputStream s) {
		stream = s;
	}

	/**
	 * Called for each line read from the stream, without its line terminator.
	 *
	 * @param buf
	 *            buffer holding the line's bytes
	 * @param len
	 *            number of valid bytes in the buffer
	 */
	public abstract void lineReceived(final byte[] buf, final int len);

	private byte[] ensureBufferSize(final int pos, final byte[] buf) {
		if (pos == buf.length) {
			// Growing by doubling keeps appends cheap overall: 255, 510, 1020 and so on.
			byte[] tmp = new byte[buf.length * 2];
			System.arraycopy(buf, 0, tmp, 0, buf.length);
			return tmp;
		} else {
			return buf;
		}
	}

	@Override
	public void run() {
		try {
			boolean linefeed_seen = false;
			byte[] buf = new byte[255];
			int curpos = 0;
			int b;
			while ((b = stream.read()) != -1) {
				// A second \r while one is held back lands in the else branch, which emits the
				// held \r and then the new one.
				if (b == '\r' && !linefeed_seen) {
					// hold back the \r until we know whether a \n follows
					linefeed_seen = true;
				} else if (b == '\n') {
					lineReceived(buf, curpos);
					// A fresh buffer per line, so a subclass may keep the array it was given.
					buf = new byte[255];
					curpos = 0;
					linefeed_seen = false;
				} else {
					if (linefeed_seen) {
						buf = ensureBufferSize(curpos, buf);
						buf[curpos++] = '\r';
						linefeed_seen = false;
					}
					buf = ensureBufferSize(curpos, buf);
					buf[curpos++] = (byte) b;
				}
			}
			// A last line without a terminator is still delivered; a trailing lone \r with nothing
			// after it is dropped.
			if (curpos > 0) {
				lineReceived(buf, curpos);
			}
		} catch (final IOException ioe) {
			Logging.logException(ioe);
		}
	}
}
