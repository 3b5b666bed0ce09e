package com.cyvafen.squish.internal.suitesettings;

import com.cyvafen.squish.model.suitesettings.InvalidKeyException;
import com.cyvafen.squish.model.suitesettings.ParsingException;
import com.cyvafen.squish.util.NoSuchKeyException;
import com.cyvafen.squish.util.Utils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Parser of suite.conf file
 * and reader / writer object to handle properties
 *
 */
public class SuiteConfSettings
{
    /**
     * States of the character-by-character parser in read(); each input character moves it at most
     * one step.
     */
    private enum ParserState
    {
        FindingKey,
        ParsingKey,
        ParsingValue,
        Comment,
    };

    /**
     * Sorted map, so write() emits keys in alphabetical order and equals() and hashCode() depend
     * only on the key/value pairs.
     */
    protected TreeMap<String, String> globalSettings;

    /**
     * Constructor
     * 
     * Initialises an empty default global settings set
     */
    public SuiteConfSettings()
    {
        globalSettings = new TreeMap<>();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((globalSettings == null) ? 0 : globalSettings.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof SuiteConfSettings) {
            return ((SuiteConfSettings) o).globalSettings
                    .equals(globalSettings);
        }
        return false;
    }

    /**
     * Cleans the data from the Settings
     */
    public void clear()
    {
        globalSettings.clear();
    }

    /**
     * Retrieves the value of the list key
     * Note that you can modify the list, but you will need to call setListEntry to save the modified list
     * 
     * @param key The key of the list
     * @return The list
     * @throws com.cyvafen.squish.util.NoSuchKeyException if the key does not exist
     */
    public List<String> getListEntry(String key) throws NoSuchKeyException
    {
        return getListEntry(key, true);
    }

    /**
     * Retrieves the value of the list key
     * Note that you can modify the list, but you will need to call setListEntry to save the modified list
     * 
     * @param key The key of the list
     * @param expandEnvvars Do environment variable expansion
     * @return The list
     * @throws com.cyvafen.squish.util.NoSuchKeyException if the key does not exist
     */
    public List<String> getListEntry(String key, boolean expandEnvvars)
            throws NoSuchKeyException
    {

        String value = getEntry(key, expandEnvvars);

        // An empty value yields an empty list instead of whatever Utils.listFromString makes of an
        // empty string.
        if (value.length() == 0) {
            return new LinkedList<String>();
        }
        return Utils.listFromString(value);
    }

    public void setListEntry(String key, List<String> values)
            throws InvalidKeyException
    {
        // The list is stored as one string, so callers must call this again after changing a list
        // they got back.
        setEntry(key, Utils.stringFromList(values));
    }

    /**
     * Checks if a key exists
     * @param key The key
     * @return True if the key exists else False
     */
    public boolean hasEntry(String key)
    {
        return globalSettings.containsKey(key);
    }

    /**
     * Reads a value for a key
     * @param key The key
     * @param expandEnvvars Do environment variable expansion
     * @return The value for the key
     * @throws com.cyvafen.squish.util.NoSuchKeyException exception if the key does not exist
     */
    public String getEntry(String key, boolean expandEnvvars)
            throws NoSuchKeyException
    {
        if (!hasEntry(key)) {
            throw new NoSuchKeyException(key);
        }

        String rawSettings = globalSettings.get(key);

        if (expandEnvvars) {
            return evaluate(rawSettings);
        } else {
            return rawSettings;
        }
    }

    public String getEntry(String key) throws NoSuchKeyException
    {
        return getEntry(key, true);
    }

    /**
     * Sets a value for a key
     * @param key The key
     * @param value The value
     * @throws InvalidKeyException exception if the key contains "="
     */
    public void setEntry(String key, String value) throws InvalidKeyException
    {
        // A key containing '=' could not be read back, since read() ends the key at the first '='.
        if (key.indexOf('=') != -1) {
            throw new InvalidKeyException(
                    Messages.getString("SuiteConfSettings.errorParsingKey"));
        }
        globalSettings.put(key, value);
    }

    /**
     * Removes a key
     * @param key The key
     */
    public void unsetEntry(String key)
    {
        if (globalSettings.containsKey(key)) {
            globalSettings.remove(key);
        }
    }

    /**
     * Parses the data from a stream reader into the Settings
     * @param reader A stream reader
     * @throws java.io.IOException On  I/O failure
     * @throws ParsingException if the parsing fails
     */
    public void read(Reader reader) throws IOException, ParsingException
    {
        ParserState state = ParserState.FindingKey;
        StringBuffer key = new StringBuffer();
        StringBuffer value = new StringBuffer();

        int ch = 0;
        // The end marker -1 also passes through the switch once, so a value still being parsed is
        // stored before the loop stops.
        while (ch != -1) {
            ch = reader.read();

            switch (state) {
            case FindingKey:
                switch (ch) {
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                    // Blank characters between entries are skipped, including the '\r' of Windows
                    // line endings.
                    continue;
                case '#':
                    state = ParserState.Comment;
                    break;
                default:
                    // Appending here keeps the first character of the key.
                    key.append((char) ch);
                    state = ParserState.ParsingKey;
                    break;
                }
                break;
            case Comment:
                switch (ch) {
                case '\n':
                    state = ParserState.FindingKey;
                    break;
                }
                break;
            case ParsingKey:
                switch (ch) {
                case '=':
                    state = ParserState.ParsingValue;
                    // Fresh buffer so a value never carries over from the previous entry.
                    value = new StringBuffer();
                    break;
                case '\n':
                case -1:
                    // A key line without '=' that ends the input or the line is an error; an empty
                    // key is skipped.
                    if (key.toString().length() == 0) {
                        continue;
                    } else {
                        throw new ParsingException(
                                Messages.getString("SuiteConfSettings.unexpectedEndOfInput"));
                    }
                default:
                    key.append((char) ch);
                    break;
                }
                break;
            case ParsingValue:
                switch (ch) {
                case -1:
                case '\n':
                    // Key and value are trimmed, so "A = b " is stored as "A" mapped to "b".
                    globalSettings.put(key.toString().trim(), value.toString()
                            .trim());
                    key = new StringBuffer();
                    // After -1 the parser goes to Comment, which ignores further -1 reads until
                    // the loop exits.
                    state = (ch != -1) ? ParserState.FindingKey
                            : ParserState.Comment;
                    break;
                // '#' ends the value, so a value can never contain '#'; the rest of the line is a
                // comment.
                case '#':
                    globalSettings.put(key.toString().trim(), value.toString()
                            .trim());
                    key = new StringBuffer();
                    state = ParserState.Comment;
                    break;
                default:
                    value.append((char) ch);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Dumps the data from the Settings onto a stream writer
     * @param writer A stream writer
     * @throws java.io.IOException On a I/O failure
     */
    public void write(Writer writer) throws IOException
    {
        for (Map.Entry<String, String> e : globalSettings.entrySet()) {
            // Values are written raw with no escaping, so a value holding '\n' or '#' would not
            // read back the same.
            writer.write(e.getKey() + '=' + e.getValue() + '\n');
        }
    }

    /**
     * Given a string containing a $(VAR) sequence, the method returns it with
     * the variable expanded to its value.
     * 
     * @param raw
     *            The raw string, e.g. from a configuration file
     * @return A string where all known variables have been expanded with
     *         their values.
     */
    public String evaluate(String raw)
    {
        return evaluate(raw, globalSettings);
    }

    /**
     * Given a string containing a $(VAR) sequence, the method returns it with
     * the variable expanded to its value.
     * 
     * @param raw
     *            The raw string, e.g. from a configuration file
     * @param globalSettings
     *            The globalSettings to query for values
     * @return A string where all known variables have been expanded with
     *         their values.
     */
    public static String evaluate(String raw,
            Map<String, String> globalSettings)
    {
        int start = 0;

        // Resumes each search at start; after a replacement it starts at the inserted text, so a
        // value that itself holds $(X) is expanded as well.
        while ((start = raw.indexOf('$', start)) != -1) {
            if (start + 1 < raw.length() && raw.charAt(start + 1) == '(') {
                int end = raw.indexOf(')', start);
                // A '$(' with no closing ')' is left as it is and the search moves on.
                if (end == -1) {
                    start++;
                    continue;
                }

                // start now points at the first character of the variable name, so "a$(X)b" gives
                // var "X".
                start += 2;

                String var = raw.substring(start, end);
                String res = null;

                /// If a variable is found in both the environment and the
                /// global settings, the environment value wins.
                if (globalSettings.containsKey(var)) {
                    res = globalSettings.get(var);
                }
                if (System.getenv(var) != null) {
                    // Checked after the settings map so an environment value overrides a settings
                    // value.
                    res = System.getenv(var);
                }

                if (res != null) {
                    // For "a$(X)b" with X=1, start is 3 and var "X", giving "a" + "1" + "b";
                    // unknown variables stay in the text.
                    raw = raw.substring(0, start - 2) + res
                            + raw.substring(start + var.length() + 1);
                }
            } else {
                start++;
            }
        }

        return raw;
    }
};
