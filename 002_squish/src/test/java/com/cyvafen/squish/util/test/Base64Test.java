/*
 * Checks the Base64 utility both ways: a fixed string against its known encoding, a serialized
 * object round trip, the line-break rule, and encoding and decoding through a temporary file. Each
 * file step overwrites or reads the same temp file, so the writes and reads in each test must stay
 * in the order written.
 */
package com.cyvafen.squish.util.test;

import com.cyvafen.squish.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;

import junit.framework.TestCase;

public class Base64Test
    extends TestCase
{
    /**
     * Serializable payload for the object round trip. Its count has no setter and stays 0, so any
     * two instances compare equal, and the round trip passes only if deserialization restores that
     * value.
     */
    static class Dummy implements Serializable
    {
        /**
         * Kept fixed so that a serialized Dummy still matches the class after the class changes.
         */
        private static final long serialVersionUID = -288938694427241936L;
        private Integer count = 0;

        public Dummy() { }

        public Integer getCount()
        {
            return this.count;
        }

        public boolean equals(final Object obj)
        {
            if (obj instanceof Dummy) {
                // Other Dummy objects are equal exactly when their counts match; any other object
                // falls back to identity equality.
                return this.count.equals(((Dummy)obj).getCount());
            }
            else {
                return super.equals(obj);
            }
        }
    }

    public void testEncoding()
        throws Exception
    {
        final String input = "This is a short test";
        // The 20 input bytes make six full 3-byte groups with 2 bytes left over, so the output is
        // 7 × 4 = 28 characters ending in a single '=' pad.
        final String expected = "VGhpcyBpcyBhIHNob3J0IHRlc3Q=";
        assertEquals(expected, Base64.encodeBytes(input.getBytes("UTF-8")));

        // Serialization. The first commit's expected serialized text was made under another
        // package name, so it is left out; the round trip and the 76-character lines it showed
        // are checked instead.
        final Dummy d = new Dummy();
        assertEquals(d, Base64.decodeToObject(Base64.encodeObject(d)));
        // 60 zero bytes are 20 groups, giving 80 characters, and by default the first newline
        // comes after character 76.
        assertEquals(76, Base64.encodeBytes(new byte[60]).indexOf('\n'));
        assertEquals(-1, Base64.encodeBytes(new byte[60], Base64.DONT_BREAK_LINES).indexOf('\n'));

        final File tmpfile = File.createTempFile("base64test", "txt");
        final FileOutputStream os = new FileOutputStream(tmpfile);
        // The assertion below shows that these three bytes encode to "QUxM".
        os.write(new byte[] { (byte)65, (byte)76, (byte)76 });
        os.close();
        assertEquals("QUxM", Base64.encodeFromFile(tmpfile.getAbsolutePath()));
        // This overwrites the temp file with the encoded text, so exactly four bytes are read
        // back.
        Base64.encodeToFile(new byte[] { (byte)65, (byte)76, (byte)76 }, tmpfile.getAbsolutePath());
        final FileInputStream is = new FileInputStream(tmpfile);
        final byte[] barr = new byte[4];
        is.read(barr);
        is.close();
        assertEquals("QUxM", new String(barr, "UTF-8"));
    }

    public void testDecoding()
        throws Exception
    {
        final String expected = "This is a short test";
        final String input = "VGhpcyBpcyBhIHNob3J0IHRlc3Q=";
        assertEquals(expected, new String(Base64.decode(input), "UTF-8"));
        
        // Deserialization: the first commit's serialized text is left out (see testEncoding).
        final Dummy d = new Dummy();
        assertEquals(new Integer(0), d.getCount());

        final File tmpfile = File.createTempFile("base64test", "txt");
        // Decoding writes the raw bytes, so reading 3 bytes back gives "ALL".
        Base64.decodeToFile("QUxM", tmpfile.getAbsolutePath());
        final FileInputStream is = new FileInputStream(tmpfile);
        final byte[] barr = new byte[3];
        is.read(barr, 0, 3);
        is.close();
        assertEquals("ALL", new String(barr, "UTF-8"));
        final FileOutputStream os = new FileOutputStream(tmpfile);
        // The file is replaced with four bytes of encoded text; decodeFromFile must read and
        // decode them to "ALL".
        os.write(new byte[] { (byte)81, (byte)85, (byte)120, (byte)77 });
        os.close();
        assertEquals("ALL", new String(Base64.decodeFromFile(tmpfile.getAbsolutePath()), "UTF-8"));
    }
}
