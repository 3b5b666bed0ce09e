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
 * Holds either one plain real name string or a set of properties keyed by property name; which one
 * is fixed by the constructor used.
 */
public class RealName implements IRealName {

  private boolean isMultiProperty = true;
  /**
   * Keyed by property name, so at most one property per name, and iteration and toString() follow
   * property name order.
   */
  private final Map<String, IRealNameProperty> properties = new TreeMap<String, IRealNameProperty>();
  /**
   * Property names whose values may hold a symbolic name or a nested real name instead of a
   * literal.
   */
  protected static final String referencingProperties[] = {
          "parentitem", "parentWidget", "parent", "tableView", "container",
          "window", "leftLabel", "aboveLabel", "leftWidget", "aboveWidget",
          "buddy", "parentItem", "aboveObject"};
  String realName;

  @Override
  public String getRealName() {
    return realName;
  }

  /**
   * A helper enum to track the current state during parsing.
   *
   * @see #parseNameByPropertiesRecursive
   */
  enum ParseState {

    /**
     *
     * The state of parsing before any real work has been done. At this point, we
     * expect the opening '{' to start a nested name.
     *
     */
    Start,
    /**
     *
     * The state after the first character of a property name was found. The parser is
     * reading the rest of the property name and expecting an operator.
     *
     */
    PropName,
    /**
     *
     * The state after the property name and operator have been parsed. The parser
     * is expecting a quoted string or a nested name
     *
     */
    PropValue,
    /**
     *
     * The state after the opening quote was seen
     *
     */
    PropValueString,
    /**
     *
     * The state after the opening '{' or after a property value has been seen. The parser is
     * expecting the start of a property name or a closing '}' for the nested name
     *
     */
    Separator
  } ;

  /**
   * Parse name, starting at the position <code>startPos</code>. <code>rn</code> must be a trimmed
   * real name (ie start with '{' and end with '}' and be trimmed of leading/trailing whitespaces).
   * <br/>
   * This function is able to deal with nested names by recursive calls if required.
   */
  private static Pair<IRealName, Integer> parseNameByPropertiesRecursive(String rn,
          Integer startPos) throws RealNameParsingException {
    // Returns the parsed name and the index of its closing '}'. The caller uses that index to
    // resume scanning after a nested name.
    ParseState state = ParseState.Start;
    RealName name = new RealName(new LinkedList<IRealNameProperty>());
    StringBuilder currentName = null, currentValue = null;
    IRealNameProperty.ComparisonType comparisonType = null;

    final int len = rn.length();
    int curIdx;
    for (curIdx = startPos; curIdx < len; curIdx++) {
      final char ch = rn.charAt(curIdx);
      switch (state) {
        case Start:
          switch (ch) {
            case '{':
              currentName = new StringBuilder();
              state = ParseState.Separator;
              break;
            default:
              throw new RealNameParsingException(rn, curIdx, "{");
          }
          break;
        case PropName:
          switch (ch) {
            case '~':
              // The two-character operators "~=" and "?=" need their '=' right after; the index is
              // advanced past it here.
              if ((curIdx < len - 1) && rn.charAt(curIdx + 1) == '=') {
                curIdx++;
                comparisonType = IRealNameProperty.ComparisonType.RegEx;
                state = ParseState.PropValue;
              } else {
                throw new RealNameParsingException(rn, curIdx, "=");
              }
              break;
            case '?':
              if ((curIdx < len - 1) && rn.charAt(curIdx + 1) == '=') {
                curIdx++;
                comparisonType = IRealNameProperty.ComparisonType.Wildcard;
                state = ParseState.PropValue;
              } else {
                throw new RealNameParsingException(rn, curIdx, "=");
              }
              break;
            case '=':
              comparisonType = IRealNameProperty.ComparisonType.Equals;
              state = ParseState.PropValue;
              break;
            // Whitespace inside or after a property name is dropped, so "a b=" names the property
            // "ab".
            case ' ':
            case '\t':
              break;
            default:
              currentName.append(ch);
              break;
          }
          break;
        case PropValue:
          switch (ch) {
            case '{':

              // a nested object follows

              final int nestedObjectStartPos = curIdx;
              // The nested name is parsed in full but only its source text is kept as the property
              // value; the returned object is discarded.
              final Pair<IRealName, Integer> parseResult = parseNameByPropertiesRecursive(rn,
                      curIdx);
              curIdx = parseResult.second;
              // parsed the nested object, curIdx should be pointing at the expected '}'
              if (curIdx >= len) {
                throw new RealNameParsingException(
                        String.format("Unexpected end of object name: %s. Parsing a nested object name starting at column %d ended at column %d which is unexpected.",
                                name, nestedObjectStartPos, curIdx));
              } else if (rn.charAt(curIdx) != '}') {
                // nested name is invalid
                throw new RealNameParsingException(rn, curIdx, "}");
              }
              // The value includes both braces, e.g. "{a='1'}" for a nested name at columns 5 to
              // 12.
              final String nestedObjectValue = rn.substring(nestedObjectStartPos, curIdx + 1);
              name.addProperty(new RealNameProperty(currentName.toString(), comparisonType,
                      nestedObjectValue));
              state = ParseState.Separator;
              break;
            case '\'':
              currentValue = new StringBuilder();
              state = ParseState.PropValueString;
              break;
            case ' ':
            case '\t':
              // wait until we see either the opening quote or a '{' for a nested name
              break;
            default:
              throw new RealNameParsingException(rn, curIdx, "either ' or { or whitespace");
          }
          break;
        case PropValueString:
          switch (ch) {
            case '\'':
              name.addProperty(new RealNameProperty(currentName.toString(), comparisonType,
                      currentValue.toString()));
              state = ParseState.Separator;
              break;
            // A backslash takes the next character literally, so \' and \\ give ' and \. This
            // matches escapeValue on output.
            case '\\': // found escape sequence
              curIdx++;
              if (curIdx >= len) {
                throw new RealNameParsingException(
                        String.format("Object name %s unexpectedly ends in backslash at column %d",
                                rn, curIdx - 1));
              }
            // fall through to default
            default:
              currentValue.append(rn.charAt(curIdx));
              break;
          }
          break;
        case Separator:
          switch (ch) {
            case '}':
              // found the end of the name, return
              return new Pair<IRealName, Integer>(name, Integer.valueOf(curIdx));
            case '\t':
            case ' ':
              // skip spaces
              break;
            default:
              // found the start of the next property
              currentName = new StringBuilder();
              currentName.append(ch);
              state = ParseState.PropName;
              break;
          }
          break;
      }

    }

    // Reached only if the input runs out before the closing '}' of this level.
    throw new RealNameParsingException(String.format("Object name '%s' ended unexpectedly at column %d", rn, Integer.valueOf(curIdx)));
  }

  public static boolean isMultiPropertyName(String rn) {
    return rn.startsWith("{") && rn.endsWith("}");
  }

  public static IRealName parseMultiPropertyName(String rn) throws RealNameParsingException {
    String trimmedName = rn.trim();
    if (!isMultiPropertyName(trimmedName)) {
      throw new RealNameParsingException(String.format("Not a multi-property string: %s", rn));
    }

    final Pair<IRealName, Integer> parseResult = parseNameByPropertiesRecursive(trimmedName, 0);
    // Characters left after the outer '}' mean the string was not one single name. Example:
    // "{a='1'}}" stops at index 6 of length 8 and fails.
    if (parseResult.second < trimmedName.length() - 1) {
      throw new RealNameParsingException(
              String.format("Error parsing object name %s (trimmed: %s). Parsed %d characters, but name still has %d more to parse",
                      rn, trimmedName, parseResult.second,
                      trimmedName.length() - 1 - parseResult.second));
    }

    return parseResult.first;
  }

  public RealName(List<? extends IRealNameProperty> props) {
    isMultiProperty = true;
    // Every element must be a RealNameProperty or the cast throws. A later property with an
    // existing name replaces the earlier one.
    for (Object o : props) {
      properties.put(((RealNameProperty) o).getName(), (RealNameProperty) o);
    }
  }

  public RealName(String realname) {
    isMultiProperty = false;
    this.realName = realname;
  }

  @Override
  public boolean isMultiProperty() {
    return isMultiProperty;
  }

  @Override
  public IRealNameProperty getPropertyByName(String name) {
    return properties.get(name);
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof RealName) {
      RealName other = ((RealName) o);
      // check if both are multiproperties
      if (other.isMultiProperty() && this.isMultiProperty()) {
        return this.properties.equals(other.properties);
      } else if (!other.isMultiProperty() && !this.isMultiProperty()) {
        return this.getRealName().equals(other.getRealName());
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    if (isMultiProperty())
      return properties.hashCode();
    return getRealName().hashCode();
  }

  @Override
  public String toString() {
    if (this.isMultiProperty()) {
      StringBuilder sb = new StringBuilder();
      sb.append("{");
      for (IRealNameProperty p : properties.values()) {
        sb.append(p.toString());
        sb.append(" ");
      }
      // Removes the trailing space after the last property; an empty property set prints "{}".
      if (sb.length() > 1) {
        sb.setLength(sb.length() - 1);
      }
      sb.append("}");
      return sb.toString();
    }
    return this.getRealName();
  }

  /**
   * Only the fixed referencing property names are checked, and only with exact string equality.
   */
  public boolean referencesSymbolicName(String name) {
    if (isMultiProperty) {
      for (String s : referencingProperties) {
        final IRealNameProperty p = getPropertyByName(s);
        if (p != null && p.getValue().equals(name)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void changeSymbolicNameReferences(String oldname, String newname) {
    if (isMultiProperty) {
      for (String s : referencingProperties) {
        final IRealNameProperty p = getPropertyByName(s);
        if (p != null && p.getValue().equals(oldname)) {
          p.setValue(newname);
        }
      }
    }
  }

  @Override
  public List<IRealNameProperty> getSymbolicNameReferencingProperties() {
    List<IRealNameProperty> l = new LinkedList<IRealNameProperty>();
    if (isMultiProperty) {
      for (String s : referencingProperties) {
        final IRealNameProperty p = getPropertyByName(s);
        if (p != null) {
          l.add(p);
        }
      }
    }
    return l;
  }

  @Override
  public void removeProperty(IRealNameProperty p) {
    if (this.isMultiProperty())
      properties.remove(p.getName());
  }

  @Override
  public void addProperty(IRealNameProperty p) {
    // Adding a property whose name already exists is ignored, so the first one wins. Both add and
    // remove do nothing on a plain name.
    if (this.isMultiProperty()) {
      if (!properties.containsKey(p.getName())) {
        properties.put(p.getName(), p);
      }
    }
  }

  @Override
  public Iterator<IRealNameProperty> iterator() {
    return properties.values().iterator();
  }

  @Override
  public int getNumProperties() {
    return properties.size();
  }

  /**
   * Each property is copied so edits to the copy do not reach this name.
   */
  @Override
  public IRealName deepCopy() {
    if (isMultiProperty) {
      List<IRealNameProperty> list = new LinkedList<IRealNameProperty>();
      for (IRealNameProperty l : this) {
        list.add(((RealNameProperty) l).deepCopy());
      }
      return new RealName(list);
    } else {
      return new RealName(realName);
    }
  }

  static boolean isReferencingProperty(String propertyName) {
    for (String s : referencingProperties) {
      if (propertyName.equals(s)) {
        return true;
      }
    }
    return false;
  }

}
