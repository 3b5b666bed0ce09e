/*
 * Streams a file that a process may still be writing, and treats end of file as final only once
 * that process has exited. getStream opens the file on the first read, polling every 10 ms until
 * the file exists or the process stops. read polls every 500 ms at end of file. processRunning
 * decides both waits.
 */
package com.cyvafen.squish.util;

import com.cyvafen.squish.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * This is a special InputStream implementation that takes a File and a SystemProcess,
 * reads file, which might be growing as long as the process is running.
 */
public class ProcessBasedGrowingFileInputStream extends InputStream {
	private final SystemProcess process;
	private final File file;
	private InputStream stream;

	public ProcessBasedGrowingFileInputStream(SystemProcess p,File filename) {
		this.file = filename;
		this.process = p;
	}

	private InputStream getStream() throws IOException {
		if (stream == null) {
			// If the process exits before creating the file, the loop ends and FileInputStream
			// throws FileNotFoundException.
			while( !file.exists() && processRunning()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					/* ignore */
				}
			}
			Logging.log().info("Creating inputstream, file exists? " + file.exists() + " process running? " + processRunning());
			stream = new FileInputStream(file);
		}
		return stream;
	}

	@Override
	public int read() throws IOException {
		int b;
		do {
			b = getStream().read();
			// End of file while the process runs means more bytes may still come, so the read is
			// retried after a pause; once the process has exited, -1 is final.
			if( b != -1 ) return b;
			/* Waiting for file to grow. */
			if( !processRunning() ) return b;
			try {
				Thread.sleep(500);
			} catch (InterruptedException ie ) {
			}
		} while( processRunning() || b == -1 );
		return -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
	    if (b == null) {
		throw new NullPointerException();
	    } else if (off < 0 || len < 0 || b.length < off + len) {
		throw new IndexOutOfBoundsException();
	    } else if (len == 0) {
		return 0;
	    }
	    // Each call delivers at most one byte, and goes through read() so it waits in the same
	    // way.
	    int n = read();
	    if (n == -1) {
		return -1;
	    }
	    b[off] = (byte)n;
	    return 1;
	}

	/**
	 * exitValue throwing IllegalThreadStateException is taken to mean the process has not
	 * finished.
	 */
	public boolean processRunning() {
		try {
			process.exitValue();
		} catch (IllegalThreadStateException itae) {
			return true;
		}
		return false;
	}

	@Override
	public void close() throws IOException {
		// The file is never opened if nothing was read, so stream can still be null here.
		if( stream != null ) {
			stream.close();
		}
		super.close();
	}
}
