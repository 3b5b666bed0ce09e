package com.cyvafen.squish.model.objectmap;

import java.util.Map;

/**
 * Wrapper class for helping in conversions between symbolic and real names
 * 
 */
public class SymbolicAndRealNames {
    /**
     * A plain holder with public fields; nothing checks that these fields agree with each other.
     */
    public Map<String, IRealName> symbolicAndRealNames; // map of symbolic names to real names
    public String realName; // real name corresponding to name string used to obtain this instance of SymbolicAndRealNames
    public String realNameWithSymbolicReferences; // real name with symbolic placeholders for the matching properties for the real name
    public String symbolicName; // symbolic name maps to name text string used to obtain this instance of SymbolicAndRealNames
}
