/*
 * Holds an ordered list of name/value pairs that is loaded from and saved to text, one name=value
 * line per entry. Order is kept as read or added and can be changed one step at a time with moveUp
 * and moveDown, and duplicate pairs are allowed. Pairs compare by name and value, so lookup,
 * removal and moves act on the first pair equal to the one given.
 */
package com.cyvafen.squish.model.suitesettings;

import com.cyvafen.squish.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

public class EnvironmentVariables {

    /**
     * A key must not contain '=' because the first '=' in a line separates key from value; the
     * value may contain it, so A=b=c reads as key A and value b=c.
     */
    public static class EnvPair {
        private String s;
        private String t;

        public EnvPair(String s, String t) throws InvalidKeyException {
            setFirst(s);
            setSecond(t);
        }

        public String first() {
            return this.s;
        }

        public void setFirst(String s) throws InvalidKeyException {
            if (s.indexOf("=") >= 0) {
                throw new InvalidKeyException(Messages.getString("EnvironmentVariables.invalidSettingsKey"));
            }
            this.s = s;
        }

        public String second() {
            return this.t;
        }

        public void setSecond(String t) {
            this.t = t;
        }
        /**
         * Built from both key and value to match equals, so two separately created pairs with
         * equal texts are interchangeable in the list.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((s == null) ? 0 : s.hashCode());
            result = prime * result + ((t == null) ? 0 : t.hashCode());
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            EnvPair other = (EnvPair) obj;
            if (s == null) {
                if (other.s != null)
                    return false;
            } else if (!s.equals(other.s))
                return false;
            if (t == null) {
                if (other.t != null)
                    return false;
            } else if (!t.equals(other.t))
                return false;
            return true;
        }
    }

    private final ArrayList<EnvPair> vars = new ArrayList<EnvPair>();

    public boolean isEmpty() {
        return vars.isEmpty();
    }

    public void read(Reader reader) throws IOException {
        // Replaces all current entries. Lines without '=' are logged and skipped; a key taken from
        // before the first '=' never contains '=', so add does not reject it.
        vars.clear();
        BufferedReader bufReader = new BufferedReader(reader);
        String line;
        while ((line = bufReader.readLine()) != null) {
            int delim = line.indexOf("=");
            if (delim >= 0) {
                String key = line.substring(0, delim);
                String value = line.substring(delim + 1);
                // Entries keep the order in which they were read
                add(key, value);
            } else {
                Logging.log().warning(Messages.getString("EnvironmentVariables.invalidLineError") + line);
            }
        }
    }

    public Object[] toArray() {
        return vars.toArray();
    }

    public void write(Writer writer) throws IOException {
        for (EnvPair entry : vars) {
            // Pairs are written in list order with no escaping of either part.
            writer.write(entry.first() + '=' + entry.second() + System.getProperty("line.separator")); //$NON-NLS-1$
        }
    }

    /**
     * Returns null instead of throwing when the key contains '='.
     */
    public static EnvPair createEnvPair(String first, String second) {
        try {
            return new EnvPair(first, second);
        } catch (InvalidKeyException ike) {
            return null;
        }
    }

    public boolean remove(EnvPair entry) {
        return vars.remove(entry);
    }

    /**
     * Returns false without adding anything when the key is rejected.
     */
    public boolean add(String first, String second) {
        EnvPair pair = createEnvPair(first, second);
        if (pair != null) {
            return add(pair);
        }
        return false;
    }

    public boolean add(EnvPair e) {
        return vars.add(e);
    }

    /**
     * Swaps the entry with its predecessor. Example: [A, B, C] with C gives index 2, removing
     * gives [A, B], inserting at 1 gives [A, C, B]. An absent or first entry is left alone.
     */
    public void moveUp(EnvPair entry) {
        int i = vars.indexOf(entry);
        if (i == -1 || i == 0) {
            return;
        }
        vars.remove(entry);
        vars.add(i - 1, entry);
    }

    /**
     * Example: [A, B, C] with A gives index 0, removing gives [B, C], inserting at 1 gives [B, A,
     * C]. An absent or last entry is left alone.
     */
    public void moveDown(EnvPair entry) {
        int i = vars.indexOf(entry);
        if (i == -1 || i == vars.size() - 1) {
            return;
        }
        vars.remove(entry);
        vars.add(i + 1, entry);
    }

    /**
     * Needs a non-empty list, as get(0) on an empty list throws IndexOutOfBoundsException;
     * isLastElement has the same requirement.
     */
    public boolean isFirstElement(EnvPair e) {
        return vars.get(0).equals(e);
    }

    public boolean isLastElement(EnvPair e) {
        return vars.get(vars.size() - 1).equals(e);
    }

    public int size() {
        return vars.size();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((vars == null) ? 0 : vars.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof EnvironmentVariables) {
            return this.vars.equals(((EnvironmentVariables) other).vars);
        }
        return super.equals(other);
    }

    public boolean contains(EnvPair e) {
        return vars.contains(e);
    }
}
