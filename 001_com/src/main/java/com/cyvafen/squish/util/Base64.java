package com.cyvafen.squish.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Base64 text of bytes, files and serialized objects, done by java.util.Base64. The text is broken
 * into lines of 76 characters unless DONT_BREAK_LINES is given; decoding skips line breaks.
 */
public class Base64 {
	/** Option: write the text as one line. */
	public static final int DONT_BREAK_LINES = 8;

	/**
	 * Lines end in a lone LF, not the MIME default CRLF.
	 */
	private static final byte[] NEWLINE = { '\n' };

	public static String encodeBytes(byte[] source) {
		return encodeBytes(source, 0);
	}

	/**
	 * Only the DONT_BREAK_LINES bit of options is looked at.
	 */
	public static String encodeBytes(byte[] source, int options) {
		final java.util.Base64.Encoder encoder = (options & DONT_BREAK_LINES) != 0
				? java.util.Base64.getEncoder()
				: java.util.Base64.getMimeEncoder(76, NEWLINE);
		return encoder.encodeToString(source);
	}

	public static String encodeObject(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		// Closed before toByteArray so the object stream's buffered bytes reach the byte array.
		out.close();
		return encodeBytes(bytes.toByteArray());
	}

	public static String encodeFromFile(String filename) throws IOException {
		return encodeBytes(Files.readAllBytes(Paths.get(filename)));
	}

	public static void encodeToFile(byte[] source, String filename) throws IOException {
		// Base64 text is pure ASCII, so this encoding loses nothing.
		Files.write(Paths.get(filename), encodeBytes(source).getBytes("US-ASCII"));
	}

	public static byte[] decode(String s) {
		// The MIME decoder skips line breaks and any other character outside the Base64 alphabet,
		// so both broken and one-line text decode.
		return java.util.Base64.getMimeDecoder().decode(s);
	}

	public static Object decodeToObject(String s) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(decode(s)));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	public static void decodeToFile(String s, String filename) throws IOException {
		Files.write(Paths.get(filename), decode(s));
	}

	public static byte[] decodeFromFile(String filename) throws IOException {
		return decode(new String(Files.readAllBytes(Paths.get(filename)), "US-ASCII"));
	}

	/**
	 * Reads the bytes decoded from the Base64 text of the wrapped stream.
	 */
	public static class InputStream extends FilterInputStream {
		public InputStream(java.io.InputStream in, int options) {
			// Decodes as it is read, skipping line breaks as decode does.
			super(java.util.Base64.getMimeDecoder().wrap(in));
		}
	}
}
