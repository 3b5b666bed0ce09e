package com.cyvafen.squish.internal.objectmap;

import com.cyvafen.squish.model.objectmap.IRealName;
import com.cyvafen.squish.model.objectmap.IRealNameProperty;
import com.cyvafen.squish.model.objectmap.RealNameParsingException;
import com.cyvafen.squish.util.Pair;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implementation of a internal real name.
 * The request to the AUT needs a normalized real name.
 * We can distinct between single property real names and multi property real names.
 * If it's a single property real name then the realName is a simple string like
 * 'MyFavoritRealName' but if it is a multi property real name we have a complicated structure.
 */
public class RealName implements IRealName {
	
	/**
	 * A RealName is either multi-property (properties used) or single-property (realName used),
	 * fixed by the constructor.
	 */
	private boolean isMultiProperty = true;
	private final Map<String,IRealNameProperty> properties = new TreeMap<String,IRealNameProperty>();
	        
	/**
	 * Property names whose value is taken to be another symbolic name; used for rename propagation
	 * and reference lookup.
	 */
	protected static final String referencingProperties[] = {
		"parentitem",
		"parentWidget",
		"parent",
		"tableView",
		"container",
		"window",
		"leftLabel",
		"aboveLabel",
		"leftWidget",
		"aboveWidget",
		"buddy",
		"parentItem",
		"aboveObject",
	};
	
	String realName;

	/**
	 * Returns the realName String of this instance
	 */
	public String getRealName() {
		return realName;
	}

	/**
	 * Simple parser automaton states
	 */
	static enum ParseState {
		// We're waiting for the name start delimiter
		Start,
		// We're reading the name of the property
		PropName,
		// We're reading the value of the property
		PropValue,
		// We're reading the value of the property which is a string
		PropValueString,
		// We've just finished reading a property name-value pair and are waiting
		// for either the next property name or the name end delimiter
		Separator
	}

	/**
	 * Recursive function to parse a multi-properties name.
	 *
	 * The parameter \p startPos points to the character in rn at which
	 * the parser is supposed to start parsing, i.e. the opening brace "{".
	 * The final position the parser has encountered is used as a result
	 * in the returned pair instance. It will point to the character which
	 * terminated the parsing process.
	 *
	 * \param startPos Character index to start parsing.
	 *
	 * \return A pair with the parsed value and the position the parser was
	 * at when parsing this value.
	 */
	private static Pair<IRealName,Integer> parseNameByPropertiesRecursive(String rn, Integer startPos)
	throws RealNameParsingException
	{
		// A nested name starts in Start and must begin with '{'; after it the parser waits in
		// Separator for a name or '}'.
		ParseState state = ParseState.Start;
		RealName name = new RealName(new LinkedList<IRealNameProperty>());
		StringBuilder currentName = null;
		StringBuilder currentValue = null;
		IRealNameProperty.ComparisonType comparisonType = null;
		int curIdx;
		int len = rn.length();
		
		loop:
		for(curIdx=startPos; curIdx<len; curIdx++) {
			char ch = rn.charAt(curIdx);
			switch(state) {
				case Start:
					switch(ch) {
					case '{':
						currentName = new StringBuilder();
						state = ParseState.Separator;
						break;
					default:
						throw new RealNameParsingException(rn, curIdx, "{");
					}
					break;
				case PropName:
					switch(ch) {
					case ' ':
					case '\t':
						break;
					case '~':
						// "~=" and "?=" need the '=' right after; the index is advanced past it so
						// the '=' is not read again.
						if(curIdx < len-1 && rn.charAt(curIdx+1) == '=') {
							curIdx++;
							comparisonType = IRealNameProperty.ComparisonType.RegEx;
							state = ParseState.PropValue;
							break;
						}
						throw new RealNameParsingException(rn, curIdx, "=");
					case '?':
						if(curIdx < len-1 && rn.charAt(curIdx+1) == '=') {
							curIdx++;
							comparisonType = IRealNameProperty.ComparisonType.Wildcard;
							state = ParseState.PropValue;
							break;
						}
						throw new RealNameParsingException(rn, curIdx, "=");
					case '=':
						comparisonType = IRealNameProperty.ComparisonType.Equals;
						state = ParseState.PropValue;
						break;
					default:
						// Whitespace inside a name is skipped, so "class Name=" yields the name
						// "className".
						currentName.append(ch);
						break;
					}
					break;
				case PropValue:
					switch(ch) {
					case ' ':
					case '\t':
						// Ignore whitespace while looking for the value's beginning
						break;
					case '\'':
						currentValue = new StringBuilder();
						state = ParseState.PropValueString;
						break;
					case '{':
						final int nestedObjectStartPos = curIdx;
						// The nested call returns the index of its closing '}'; that raw text,
						// braces included, becomes the property value, e.g. "{a='x'}" stored
						// unparsed.
						Pair<IRealName,Integer> parseResult = parseNameByPropertiesRecursive(rn, curIdx);
						curIdx = parseResult.second;
						
						// parseNameByPropertiesRecursive returns the position at which it stopped. I.e. the position of '}'
						if (curIdx >= len) {
							throw new RealNameParsingException(String.format("Unexpected end of object name: %s. Parsing a nested object name starting at column %d ended at column %d which is unexpected.",
																	name,
																	nestedObjectStartPos,
																	curIdx));
						}
						
						if (rn.charAt(curIdx) != '}') {
							throw new RealNameParsingException(rn, curIdx, "}");
						}
						
						// substring end is exclusive, hence curIdx+1 to include the '}'.
						String nestedObjectValue = rn.substring(nestedObjectStartPos, curIdx+1);
						name.addProperty(new RealNameProperty(currentName.toString(), comparisonType, nestedObjectValue));
						
						state = ParseState.Separator;
						break;
					default:
						throw new RealNameParsingException(rn, curIdx, "either ' or { or whitespace");
					}
					break;
				case PropValueString:
					switch(ch) {
					case '\\':
						// A backslash makes the next character literal; the shared append below
						// adds that escaped character, not the backslash.
						if(++curIdx >= len) {
							throw new RealNameParsingException(String.format("Object name %s unexpectedly ends in backslash at column %d", rn, curIdx-1));
						}
						break;
					case '\'':
						// End of value string
						name.addProperty(new RealNameProperty(currentName.toString(), comparisonType, currentValue.toString()));
						state = ParseState.Separator;
						// continue skips the append so the closing quote is not stored.
						continue;
					}
					currentValue.append(rn.charAt(curIdx));
					break;
				case Separator:
					// Looking for next property name
					switch(ch) {
					case '}':
						// Leaves the loop with curIdx at the '}', which is the position returned
						// to the caller.
						break loop;
					case ' ':
					case '\t':
						break;
					default:
						currentName = new StringBuilder();
						currentName.append(ch);
						state = ParseState.PropName;
						break;
					}
					break;
			}
		}
		// Reaching the end of input without '}' means the braces were not closed.
		if(curIdx >= len) {
			throw new RealNameParsingException(String.format("Object name '%s' ended unexpectedly at column %d", rn, curIdx));
		}
		return new Pair<IRealName,Integer>(name, curIdx);
	}
	
	/**
	 * Returns true if the given string is enclosed in curly braces
	 */
	private static boolean isMultiPropertyName(String rn){
		return rn.startsWith("{") && rn.endsWith("}");
	}

	/**
	 * Parses a string which represents a name by using multiple properties,
	 * and returns an IRealName.
	 * @throws RealNameParsingException
	 */
	public static IRealName parseMultiPropertyName(String rn)
			throws RealNameParsingException {
		String trimmedName = rn.trim();
		if(!isMultiPropertyName(trimmedName)) {
			throw new RealNameParsingException(String.format("Not a multi-property string: %s",rn));
		}
		Pair<IRealName,Integer> parseResult = parseNameByPropertiesRecursive(trimmedName, 0);
		// The outer '}' must be the last character; e.g. "{a='1'} x}" stops at index 6 of 9 and is
		// rejected.
		if(parseResult.second < trimmedName.length()-1) {
			throw new RealNameParsingException(
				String.format("Error parsing object name %s (trimmed: %s). Parsed %d characters, but name still has %d more to parse",
						rn, trimmedName, parseResult.second, trimmedName.length()-1-parseResult.second));
		}
		return parseResult.first;
	}
	

	public RealName(final List<? extends IRealNameProperty> props) {
		isMultiProperty = true;
		for(Object o: props) {
			// Properties are keyed by name in a TreeMap, so a later duplicate name replaces an
			// earlier one and toString lists them sorted by name.
			properties.put(((RealNameProperty) o).getName(), (RealNameProperty) o);
		}
	}
	
	public RealName(String realname) {
		isMultiProperty = false;
		this.realName = realname;
	}
	
	/**
	 * Return true if this is a multi-property real name
	 */
	public boolean isMultiProperty() {
		return this.isMultiProperty;
	}
	
	/**
	 * Returns the IRealNameProperty instance with the given name. If no property with that name
	 * was found, null will be returned.
	 * @param name
	 * @return property with the name "name"
	 */
	public IRealNameProperty getPropertyByName(String name) {
		return this.properties.get(name);
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof RealName) {
			RealName other = (RealName) o;
			if(other.isMultiProperty() && this.isMultiProperty()) {
				// A multi-property name never equals a single-property one, even if their string
				// forms match.
				return this.properties.equals(other.properties);
			} else if(!other.isMultiProperty() && !this.isMultiProperty()){
				return this.getRealName().equals(other.getRealName());
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		if(isMultiProperty()) {
			return this.properties.hashCode();
		} else {
			return this.getRealName().hashCode();
		}
	}

	/**
	 * Returns a string representation of a IRealName instance.
	 * If it's a single property real name, then it returns it's realName string. 
	 * Otherwise it returns the representation of a 'multiProperty' string.
	 */
	@Override
	public String toString() {
		if(this.isMultiProperty()) {
			// build the realName string
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			
			for(IRealNameProperty p : this.properties.values()) {
				sb.append(p.toString());
				sb.append(" ");
			}
			
			// Drops the trailing space; for an empty property set only "{" is present and the
			// result is "{}".
			if(sb.length() > 1) {
				sb.setLength(sb.length()-1);
			}
			
			sb.append("}");
			return sb.toString();
		} else {
			return getRealName();
		}
	}
	
    public boolean referencesSymbolicName(String name) {
        if(this.isMultiProperty) {
            for(String s : referencingProperties) {
                IRealNameProperty p = getPropertyByName(s);
                if(p != null) {
                    if(p.getValue().equals(name))
                        return true;
                }
            }
        }
        return false;
    }
    
    public void changeSymbolicNameReferences(String oldname, String newname) {
        if(this.isMultiProperty) {
            for(String s : referencingProperties) {
                IRealNameProperty p = getPropertyByName(s);
                if(p != null) {
                    if(p.getValue().equals(oldname))
                        p.setValue(newname);
                }
            }
        }
    }
    
	public List<IRealNameProperty> getSymbolicNameReferencingProperties() {
        List<IRealNameProperty> l = new LinkedList<IRealNameProperty>();
        if(this.isMultiProperty) {
            for(String s : referencingProperties) {
                IRealNameProperty p = getPropertyByName(s);
                if(p != null)
                    l.add(p);
            }
        }
        return l;
    }
	
	public void removeProperty(IRealNameProperty p) {
		if (this.isMultiProperty())
			this.properties.remove(p.getName());
	}
	
	public void addProperty(IRealNameProperty p) {
		if(this.isMultiProperty()) {
			// An existing property with the same name is kept; the parser thus keeps the first of
			// duplicate names.
			if(!this.properties.containsKey(p.getName()))
				this.properties.put(p.getName(), p);
		}
	}

	public Iterator<IRealNameProperty> iterator() {
		return this.properties.values().iterator();
	}

	public int getNumProperties() {
		return properties.size();
	}	
	
	public IRealName deepCopy() {
		if(this.isMultiProperty) {
			List<IRealNameProperty> list = new LinkedList<IRealNameProperty>();
			for (IRealNameProperty l : this) {
			      list.add(((RealNameProperty)l).deepCopy());
			} 
			 
			return new RealName(list);
		} else {
			return new RealName(realName);
		}
	}
}
