package com.cyvafen.squish.runner;

/**
 * Data type to represent a variable
 * 
 */
public class Variable {
    private String type;
    private String name;
    private String value;
    private boolean isComplex; // whether the variable could be expanded
    private String internalName; // full dotted name; getName() returns the
                                 // part after the last dot

    /**
     * Constructor for variables that carry their value directly
     * @param type Variable type
     * @param internalName Full variable name
     * @param value Variable value
     */
    public Variable(String type, String internalName, String value) {
        this.type = type;
        this.internalName = internalName;
        this.value = value;
        // Plain variables are never expandable, even if the value they hold is empty or null.
        isComplex = false;
        beautifyName();
    }

    /**
     * Constructor used for complex variables, which have no value of their own
     * @param type Variable type
     * @param internalName Full variable name
     */
    public Variable(String type, String internalName) {
        this.type = type;
        this.internalName = internalName;
        this.value = null;
        // Only this constructor marks a variable complex. Its value is always null, so callers
        // must check isComplex() before using getValue().
        isComplex = true;
        beautifyName();
    }
    
    /**
     * Sets name to the text after the last dot, so "a.b.c" gives "c" and a name with no dot is
     * kept whole. A trailing dot, as in "a.", gives an empty name. A null internalName throws
     * NullPointerException here.
     */
    private void beautifyName() {
        name = internalName;
        int lastDot = name.lastIndexOf('.');
        if(lastDot > -1)
            name = name.substring(lastDot+1);
    }

    /**
    * @return the type
    */
    public String getType() {
        return type;
    }

    /**
    * @return the name
    */
    public String getName() {
        return name;
    }

    /**
    * @return the value
    */
    public String getValue() {
        return value;
    }
    
    /**
     * @return the isComplex
     */
    public boolean isComplex() {
        return isComplex;
    }
    
    public String getInternalName() {
    	return internalName;
    }


}
