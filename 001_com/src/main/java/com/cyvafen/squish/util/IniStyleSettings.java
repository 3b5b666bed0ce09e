/*
 * Keeps settings as named groups of key-to-raw-string maps, filled by read from INI-like text or
 * by the writeEntry methods, and dumped again by write. Values are stored quoted: writeEntry
 * quotes one string, or joins quoted strings with commas, and readEntry and readListEntry unquote
 * them, expanding $(NAME) environment references when the HandleEnvVars mode given to the
 * constructor asks for it. Overloads without a group use the group General, and a missing key or
 * malformed value is logged and answered with the caller's default.
 */
package com.cyvafen.squish.util;

import com.cyvafen.squish.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IniStyleSettings {
	public static enum HandleEnvVars {
		ExpandEnvironmentVariables,
		KeepEnvironmentVariables
	}
	
    /**
     * Group name to (key to raw value). Raw values keep their quotes and escapes; HashMap
     * iteration means write emits groups and keys in no fixed order.
     */
    private Map<String, Map<String, String> > groups = new HashMap< String, Map<String, String> >();

    public static class IniStyleSettingsParseException extends Exception {
    	private static final long serialVersionUID = 6988585292322956540L;
    	public IniStyleSettingsParseException(String msg) { super(msg); }
    	public IniStyleSettingsParseException(String msg, Throwable cause) { super(msg, cause); }
    }
    
    /**
     * Raised by unquoteStringList when a backslash is followed by anything but n, r, t, backslash
     * or a double quote; holds that character and the whole raw value.
     */
    public static class UnknownQuotedCharacterException extends Exception {
    	private static final long serialVersionUID = 6988585292322956540L;
    	public String getString() { return value; }
    	public char getCharacter() { return character; }
    	
    	public UnknownQuotedCharacterException(char c, String val) { this(c,val,null); }
    	public UnknownQuotedCharacterException(char c, String val, Throwable cause) {
    		super(String.format(Messages.getString("UnknownQuotedCharacterException.unknownQuotedCharacterError"),c,(int)c,val), cause); //$NON-NLS-1$
    		this.value = val;
    		this.character = c;
    	}
    	private String value;
    	private char character;
    }
    
    private HandleEnvVars handleEnvVars;
    
    public IniStyleSettings(HandleEnvVars handleEnvVars) {
    	this.handleEnvVars = handleEnvVars;
    }
    
    /**
     * Strips at most one leading and one trailing slash, turns '=' into '_' so the key holds no
     * '=' for read to split on, and collapses "//" pairs in one pass: "/a=b//c/" becomes "a_b/c".
     */
    private String normalizeKey(String key) {
    	String normal = key;
    	if (normal.startsWith("/")) {
    		normal = normal.substring(1);
    	}
    	if (normal.endsWith("/")) {
    		normal = normal.substring(0,normal.length()-1);
    	}
    	
    	// apply special characters to underscores rule
    	normal = normal.replace("=","_");
    	normal = normal.replace("//","/");
    	return normal;
    }
    
    /**
     * Lookup uses the same normalization as writeRawEntry, so "/x/" finds an entry written as "x".
     */
    private String readRawEntry(String grp, String key) throws NoSuchKeyException {
        if (!groups.containsKey(grp))
            throw new NoSuchKeyException(grp);

        Map<String, String> group = groups.get(grp);
        String val = group.get(normalizeKey(key));
        if (val == null)
            throw new NoSuchKeyException(grp);

        return val;
    }

    enum ParseState {
    	LookForDblQuote,
    	ReadContent,
    	QuotedChar,
    }
    
    /**
     * Collects each double-quoted run and skips everything between runs, so the commas written by
     * writeEntry and any blanks are ignored. Example: "a","b\n" (backslash-n inside) yields [a, b
     * plus a newline]; empty input yields an empty list.
     */
    private List<String> unquoteStringList(String value) throws UnknownQuotedCharacterException, IllegalArgumentException {
    	ParseState state = ParseState.LookForDblQuote;
    	String currentVal = "";
    	List<String> list = new ArrayList<String>();
    	for (int i = 0; i < value.length(); ++i) {
    		char c = value.charAt(i);
    		
    		switch (state) {
    		case LookForDblQuote:
    			if (c == '"') {
    				state = ParseState.ReadContent;
    			}
    			break;
    		case ReadContent:
    			if (c == '"') { // end of string
    				list.add(currentVal);
    				currentVal = "";
    				state = ParseState.LookForDblQuote;
    			} else if (c == '\\') {
    				state = ParseState.QuotedChar;
    			} else {
    				currentVal += c;
    			}
    			break;
    		case QuotedChar:
    			// Only these five escapes are accepted; any other aborts the whole value.
    			switch (c) {
    			case 'n':
    				currentVal += '\n';
    				break;
    			case 'r':
    				currentVal += '\r';
    				break;
    			case 't':
    				currentVal += '\t';
    				break;
    			case '\\':
    				currentVal += '\\';
    				break;
    			case '"':
    				currentVal += '"';
    				break;
    			default:
    				throw new UnknownQuotedCharacterException(c,value);
    			}
    			state = ParseState.ReadContent;
    			break;
    		}
    	}
    	
    	// unterminated string
    	if (currentVal.length() > 0 || state != ParseState.LookForDblQuote) {
    		throw new IllegalArgumentException(String.format(Messages.getString("IniStyleSettings.valueDelimiterError"),value)); //$NON-NLS-1$
    	}
    	return list;
    }
    
    /**
     * Requires exactly one quoted string, so an empty raw value or a two-element list also raises
     * IllegalArgumentException, which readEntry turns into its default.
     */
    private String unquoteString(String value) throws UnknownQuotedCharacterException, IllegalArgumentException {
    	List<String> values = unquoteStringList(value);
    	if (values.size() != 1) {
    		throw new IllegalArgumentException(String.format(Messages.getString("IniStyleSettings.valueNotSingleStringError"),value)); //$NON-NLS-1$
    	}
    	return values.get(0);
    }
    
    enum VarParserState {
    	FoundDollar,
    	ReadContent,
    	ReadVar,
    }
    
    /**
     * Scans left to right: $(NAME) becomes the variable's value, or stays as written when unset or
     * empty; $$ becomes one $; a $ before any other character is kept with it. With HOME=/h,
     * "$(HOME)/x$$y" gives "/h/x$y".
     */
    private String expandEnvironmentVariables(String value) {
    	String newval = "";
    	String varName = "";
    	VarParserState state = VarParserState.ReadContent;
    	for (int i = 0; i < value.length(); ++i) {
    		char c = value.charAt(i);
    		switch (state) {
    		case FoundDollar:
    			switch (c) {
    			case '(':
    				state = VarParserState.ReadVar;
    				varName = "";
    				break;
    			case '$':
    				newval = newval + c;
    				state = VarParserState.ReadContent;
    				break;
    			default:
    				newval = newval + "$" + c;
    				state = VarParserState.ReadContent;
    			}
    			break;
    		case ReadContent:
    			switch (c) {
    			case '$':
    				state = VarParserState.FoundDollar;
    				break;
    			default:
    				newval = newval + c;
    			}
    			break;
    		case ReadVar:
    			switch (c) {
    			case ')':
    				String envval = System.getenv(varName);
    				if ((envval != null) && (envval.length() > 0)) {
    					newval = newval + envval;
    				} else {
    					newval = newval + "$(" + varName + ")"; // keep variable name as is
    				}
    				varName = "";
    				state = VarParserState.ReadContent;
    				break;
    			default:
    				varName = varName + c;
    			}
    			break;
    		}
    	}
    	// Input ending inside $( keeps only the collected name, so "a$(B" gives "aB"; a trailing
    	// lone $ is restored below.
    	if (varName.length() > 0) {
    		newval = newval + varName;
    	}
    	if (state == VarParserState.FoundDollar) {
    		newval = newval + "$";
    	}
    	return newval;
    }
    
    private void writeRawEntry(String grp, String key, String value) {
        if (!groups.containsKey(grp)) {
            groups.put(grp, new HashMap<String, String>());
        }

        groups.get(grp).put(normalizeKey(key), value);
    }
    
    /**
     * Backslashes are doubled first, so the backslashes added for CR, LF, quote and tab are not
     * doubled again; unquoteStringList reverses exactly these escapes.
     */
    private String quoteString(String value) {
    	return "\"" +
        value.replace("\\","\\\\")
        .replace("\r","\\r")
        .replace("\n","\\n")
        .replace("\"","\\\"")
        .replace("\t","\\t") + "\"";
    }

    /**
     * Joins quoted elements with commas, [a, b] becoming "a","b"; an empty list stores an empty
     * string, which readListEntry reads back as an empty list.
     */
    public void writeEntry(String group, String key, List<String> value) {
    	// generate value string as StringList
    	String val = "";
    	if (!value.isEmpty()) {
    		Iterator<String> it = value.iterator();
	    	while (it.hasNext()) {
	    		String s = it.next();
	    		val = val + quoteString(s);
	    		if (it.hasNext()) {
	    			val = val + ",";
	    		}
	    	}
    	}
        writeRawEntry(group, key, val);
    }

    public void writeEntry(String group, String key, String value) {
        writeRawEntry(group, key, quoteString(value));
    }

    /**
     * A missing key or malformed value is logged and answered with def itself; expansion, when
     * enabled, runs on each element after unquoting.
     */
    public List< String > readListEntry(String group, String key, List< String > def) {
    	String strval = "";
        try {
        	strval = readRawEntry(group, key);
        } catch (NoSuchKeyException e) {
        	Logging.logException(e);
            return def;
        }
        List<String> value = null;
        try {
        	value = unquoteStringList(strval);
        } catch (UnknownQuotedCharacterException e) {
           	Logging.logException(e);
            return def;
        } catch (IllegalArgumentException e) {
           	Logging.logException(e);
            return def;
        }
       
        if (handleEnvVars == HandleEnvVars.ExpandEnvironmentVariables) {
        	List<String> tmp = new ArrayList<String>();
        	for (String s: value) {
        		tmp.add(expandEnvironmentVariables(s));
        	}
        	value = tmp;
        }
        return value;
    }
	
    public List< String > readListEntry(String group, String key) {
        return readListEntry(group, key, new ArrayList< String >());
    }
		
    /**
     * def is only the fallback, returned after logging when the key is missing or the stored value
     * is not exactly one well-formed quoted string.
     */
    public String readEntry(String group, String key, String def) {
        String value = def;
        try {
        	value = readRawEntry(group, key);
        } catch (NoSuchKeyException e) {
           	Logging.logException(e);
            return def;
        }
        try {
        	value = unquoteString(value);
        } catch (IllegalArgumentException e) {
           	Logging.logException(e);
            return def;
        } catch (UnknownQuotedCharacterException e) {
           	Logging.logException(e);
            return def;
        }
        
        if (handleEnvVars == HandleEnvVars.ExpandEnvironmentVariables) {
            value = expandEnvironmentVariables(value);        	
        }
        return value;
    }

    public String readEntry(String group, String key) {
        return readEntry(group, key, "");
    }

    public void writeEntry(String key, List< String > value) {
        writeEntry("General", key, value);
    }
    
    public void writeEntry(String key, String value) {
        writeEntry("General", key, value);
    }
    
    public List< String > readListEntry(String key, List< String> def) {
        return readListEntry("General", key, def);
    }
    
    public List< String > readListEntry(String key) {
        return readListEntry(key, new ArrayList< String >());
    }
    
    public String readStringEntry(String key, String def) {
	    return readEntry("General", key, def);
	}
	
	public String readStringEntry(String key) {
	    return readEntry("General", key, "");
	}

    
    
    /**
     * Adds to the existing groups rather than clearing them; a repeated [group] header replaces
     * that group's map with an empty one, dropping its earlier entries.
     */
    public void read(Reader r) throws IOException, IniStyleSettingsParseException {
        BufferedReader br = new BufferedReader( r );

        String line;
        String currentGroup = null;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#"))
                continue;

            if (line.startsWith("[")) {
                String groupname = line.substring(1);
                if (groupname.endsWith("]"))
                    groupname = groupname.substring(0, groupname.length()-1);
                currentGroup = groupname;
                groups.put(groupname, new HashMap<String, String>());
                continue;
            }

            // A key line before any header stops parsing with an exception; groups read so far
            // stay in place.
            if (currentGroup == null)
                throw new IniStyleSettingsParseException("Line '" + line + "' not in a group!");

            int eqpos = line.indexOf('=');
            if (eqpos == -1)
                throw new IniStyleSettingsParseException("Line '" + line + "' is corrupted, " +
                						       "no '=' found, current group: '" + currentGroup + "'!");

            // Splits at the first '=', trimming only the key and storing it without normalizeKey;
            // leading blanks of the value remain but are skipped when unquoting.
            groups.get(currentGroup).put(line.substring(0, eqpos).trim(), line.substring(eqpos+1));
        }
    }

    /**
     * Writes a [name] header, then "key = value" lines with the value trimmed, then a blank line;
     * read parses this layout back.
     */
    public void write(Writer w) throws IOException {
        for (Map.Entry<String, Map<String,String> > e : groups.entrySet()) {
            w.write("["+e.getKey()+"]\n");

            for (Map.Entry<String, String> sube : e.getValue().entrySet()) {
                w.write(sube.getKey() + " = " + sube.getValue().trim() + "\n");
            }
            w.write('\n');
        }
    }
}
