package com.cyvafen.squish.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for streams.
 */
public class StreamUtil {
    /**
     * Copies everything left in the input to the output; neither stream is closed.
     */
    public static void copyStreamContents(InputStream in, OutputStream out) throws IOException {
        // Reads in 8 KB chunks; a read of 0 bytes just loops, and only -1 ends the copy.
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }
}
