package com.cyvafen.squish.model.suitesettings;

/**
 * Names are matched by exact toString, so renaming a constant changes what settings files are
 * recognized.
 */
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
	/**
	 * Support for Adobe Flex/Flash (http://www.adobe.com/products/flex/)
	 */
	Flex;
}
