/*
 * Stores suite settings as string key/value pairs, parses them from text and writes them back as
 * one key=value line per entry. read is a four-state character parser. It skips whitespace before
 * a key, treats '#' as starting a comment that runs to the end of the line, and collects a key up
 * to '='. The value runs up to a newline, a '#' or the end of input, and both key and value are
 * trimmed. getEntry expands $(NAME) references by default, and list entries are space-joined
 * values held in a single entry.
 */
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
 * Manages a suite's global settings.
 */
public class SuiteConfSettings
{
    /**
     * A TreeMap keeps keys sorted, so write emits entries in key order whatever the insertion
     * order.
     */
    protected TreeMap<String, String> globalSettings = new TreeMap<String, String>();

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((globalSettings == null) ? 0 : globalSettings.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof SuiteConfSettings) {
            return ((SuiteConfSettings)o).globalSettings.equals(globalSettings);
        } else {
            return false;
        }
    }   

    public void clear()
    {
        globalSettings.clear();
    }

    public List<String> getListEntry(String key) throws NoSuchKeyException {
        return getListEntry(key, true);
    }

    /**
     * A missing key throws NoSuchKeyException; an empty value yields an empty list instead of
     * being split.
     */
    public List<String> getListEntry(String key, boolean expandEnvs) throws NoSuchKeyException
    {
        String value = getEntry(key, expandEnvs);

        if (value.length() == 0) {
            return new LinkedList<String>();
        }

        return Utils.splitStringOnSpace(value);
    }

    public void setListEntry(String key, List<String> values) throws InvalidKeyException {
        setEntry(key, Utils.joinWithSpace(values));
    }

    public boolean hasEntry(String key)
    {
        return globalSettings.containsKey(key);
    }

    /**
     * With expandEnvs set, the stored text is passed through evaluate before it is returned; the
     * map itself always keeps the unexpanded form.
     */
    public String getEntry(String key, boolean expandEnvs) throws NoSuchKeyException
    {
        if (!hasEntry(key)) {
            throw new NoSuchKeyException(key);
        }

        String rawSettings = globalSettings.get(key);
        if (expandEnvs) {
            return evaluate(rawSettings);
        } else {
            return rawSettings;
        }
    }

    public String getEntry(String key) throws NoSuchKeyException
    {
        return getEntry(key, true);
    }

    public void setEntry(String key, String val) throws InvalidKeyException
    {
        // key must not contain an equals '=' sign, since this would
        // break writing and reading in the suiteconf format "key=val"
        if (key.indexOf('=') != -1) {
            throw new InvalidKeyException(Messages.getString("SuiteConfSettings.errorParsingKey"));
        }

        globalSettings.put(key, val);
    }

    public void unsetEntry(String key)
    {
        if (globalSettings.containsKey(key))
            globalSettings.remove(key);
    }

    /**
     * Adds to the existing entries without clearing them; a key that appears again replaces its
     * earlier value.
     */
    public void read(Reader reader) throws IOException, ParsingException
    {
        ParserState state = ParserState.FindingKey;
        StringBuffer key = new StringBuffer();
        StringBuffer value = new StringBuffer();
        // The loop body still runs once with ch == -1, which is how a final pair with no trailing
        // newline gets stored.
        for (int ch = 0; ch != -1;) {
            ch = reader.read();
            switch (state) {
            case FindingKey:
                switch (ch) {
                case '\r':
                case '\n':
                case '\t':
                case ' ':
                    break;
                case '#':
                    state = ParserState.Comment;
                    break;
                default:
                    key.append((char)ch);
                    state = ParserState.ParsingKey;
                    break;
                }
                break;
            case ParsingKey:
                // A newline or end of input before '=' is an error, so a line like "FOO" with no
                // '=' throws ParsingException. A '#' inside a key stays part of the key.
                switch (ch) {
                case '\n':
                case -1:
                    if (key.toString().length() == 0)
                        break;
                    throw new ParsingException(Messages.getString("SuiteConfSettings.unexpectedEndOfInput"));
                case '=':
                    state = ParserState.ParsingValue;
                    value = new StringBuffer();
                    break;
                default:
                    key.append((char)ch);
                }
                break;
            case ParsingValue:
                switch (ch) {
                // A '#' ends the value, so "A=x # note" stores A as "x". A '\r' before the newline
                // is removed by the trim.
                case '\n':
                case '#':
                case -1:
                    globalSettings.put(key.toString().trim(), value.toString().trim());
                    state = ch == '#' ? ParserState.Comment : ParserState.FindingKey;
                    key = new StringBuffer();
                    break;
                default:
                    value.append((char)ch);
                }
                break;
            case Comment:
                switch (ch) {
                case '\n':
                    state = ParserState.FindingKey;
                    break;
                default:
                    break;
                }
                break;
            }
        }
    }

    public void write(Writer writer) throws IOException {
        for (Map.Entry<String, String> e : globalSettings.entrySet()) {
            // Writes with the platform line separator; read accepts it because it skips '\r'
            // before a key and trims values.
            writer.write(e.getKey() + '=' + e.getValue() + System.getProperty("line.separator"));
        }
    }
    
    private enum ParserState
    {
        FindingKey,
        ParsingKey,
        ParsingValue,
        Comment
    }

    public String evaluate(final String raw) {
        return evaluate(raw, globalSettings);
    }

    /**
     * Replaces each $(NAME) with the environment variable NAME if it is set, otherwise with the
     * setting NAME. Unknown names are left in place. For example, with ROOT=/opt and no ROOT in
     * the environment, "$(ROOT)/bin" becomes "/opt/bin".
     */
    public static
    String evaluate(String raw, Map<String, String> globalSettings)
    {
        int i = 0;
        while ((i = raw.indexOf('$', i)) != -1) {
            if (i + 1 < raw.length() && raw.charAt(i + 1) == '(') {
                // Uses the first ')' after the '$'; a "$(" with no closing bracket is skipped one
                // character at a time and stays literal.
                int bracket = raw.indexOf(')', i);
                if (bracket == -1) {
                    ++i;
                    continue;
                }
                String var = raw.substring(i += 2, bracket);
                String res = null;
                if (globalSettings.containsKey(var)) {
                    res = globalSettings.get(var);
                }
                if (System.getenv(var) != null) {
                    res = System.getenv(var);
                }
                if (res != null) {
                    // The cut runs from the '$' through the ')'. Scanning resumes two characters
                    // past where the reference began, which falls inside the inserted text.
                    raw = raw.substring(0, i - 2) + res + raw.substring(i + var.length() + 1);
                }
            }
            else {
                ++i;
            }
        }
        return raw;
    }
}
