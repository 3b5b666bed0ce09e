/*
 * Holds an ordered list of key/value pairs for environment variables, read from and written to
 * text lines of the form key=value. Keys containing '=' are rejected, which keeps each written
 * line splittable at its first '=' when it is read back. The user can reorder the list through
 * moveUp and moveDown. Equality compares the pairs in order.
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
	 * A key/value pair compared by both fields; a key containing '=' is refused with
	 * InvalidKeyException.
	 */
	public static class EnvPair {
    	private String s;
    	private String t;
	
    	public EnvPair(String s,String t) throws InvalidKeyException {
    		setFirst(s);
    		setSecond(t);
    	}
    	
    	public String first() {
    		return s;
    	}
    	
    	/**
    	 * A null key fails with NullPointerException from indexOf before anything is stored.
    	 */
    	public void setFirst(String s) throws InvalidKeyException {
			if (s.indexOf("=") >= 0)
				throw new InvalidKeyException(Messages.getString("EnvironmentVariables.invalidSettingsKey"));
    		this.s = s;
    	}
    	
    	public String second() {
    		return t;
    	}
    	
    	public void setSecond(String t) {
    		this.t = t;
    	}
    	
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

	/**
	 * Pairs in insertion order; duplicates are allowed.
	 */
	private final ArrayList<EnvPair> vars = new ArrayList<EnvPair>();

	public boolean isEmpty() {
		return vars.isEmpty();
	}

	/**
	 * Reads environment variables from lines of the form key=value
	 *
	 * @param reader
	 */
	public void read(Reader reader) throws IOException {
		// Replaces the current contents rather than appending to them.
		vars.clear();
		BufferedReader bufReader = new BufferedReader(reader);
		String line;
		while ((line = bufReader.readLine()) != null) {
			// Splits at the first '=', so A=b=c gives key A and value b=c; such a key can never
			// contain '=', so add never rejects it. A line without '=' is logged and skipped.
			int      delim = line.indexOf("=");
			String  key, value;
			if (delim >= 0) {
    			key   = line.substring(0, delim);
	    		value = line.substring(delim + 1);
				add(key, value);
			} else {
			    Logging.log().warning(Messages.getString("EnvironmentVariables.invalidLineError")+line);
			}
		}
	}

	public Object[] toArray() {
	    return vars.toArray();
	}

	public void write(Writer writer) throws IOException {
		for (EnvPair entry : vars) {
			writer.write(entry.first() + '=' + entry.second() + '\n');
		}
	}

	/**
	 * Returns null instead of throwing when the key contains '='.
	 */
	public static EnvPair createEnvPair(String first, String second) {
		try {
			return new EnvPair(first,second); 
		} catch(InvalidKeyException ike) {
			return null;
		}
	}

	public boolean remove(EnvPair entry) {
	    return vars.remove(entry);
	}	
	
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
	 * Moves the first pair equal to entry one place up: in [A, B, C], moving C gives [A, C, B]. An
	 * absent entry, or one already first, is left alone.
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
     * Moves the first pair equal to entry one place down; an absent entry, or one already last, is
     * left alone.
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
     * Requires a non-empty list; on an empty one ArrayList.get throws IndexOutOfBoundsException.
     */
    public boolean isFirstElement(EnvPair e) {
        return vars.get(0).equals(e);
    }
	
    /**
     * Requires a non-empty list; on an empty one ArrayList.get throws IndexOutOfBoundsException.
     */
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

	/**
	 * Another EnvironmentVariables is equal when its pairs match in the same order; any other
	 * object falls back to identity comparison.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof EnvironmentVariables) {
			return vars.equals(((EnvironmentVariables) other).vars);
		} else
			return super.equals(other);
	}
	
	public boolean contains(EnvPair e) {
		return vars.contains(e);
	}

}
