/*
 * Defines ten toolkit names as constants, in a fixed ordinal order.
 */
package com.cyvafen.squish.model;

public enum ToolkitWrappers {
Qt,
Java,
Web,
Windows,
Tk,
XView,
Mac,
iOS,
Android,
Flex;
}
