package com.cyvafen.squish.model.spy;

/**
 * An object of an application under test as an inspect runner reports it. Two instances are never
 * equal, even with the same names.
 */
public class AutObject {

	private final IInspectRunner inspectRunner;
	private final String name;
	private final String type;
	private String realName;
	private final boolean highlightable;
	private final String identifyingName;

	/**
	 * With no real name, the identifying name is built from parent and name.
	 */
	public AutObject(IInspectRunner spy, String name, String type, String parent, boolean isHighlightable) {
		this(spy, name, type, parent, null, isHighlightable);
	}

	/**
	 * The identifying name is the real name if given, else the name below a non-empty parent, else
	 * the name.
	 */
	public AutObject(IInspectRunner spy, String name, String type, String parent, String realName,
			boolean isHighlightable) {
		this.inspectRunner = spy;
		this.name = name;
		this.type = type;
		this.realName = realName;
		this.highlightable = isHighlightable;
		// The identifying name is fixed here. For example, parent "win" and name "ok" give
		// "win.ok", and an empty or null parent gives "ok".
		if (realName != null)
			this.identifyingName = realName;
		else if (parent != null && !parent.isEmpty())
			this.identifyingName = parent + "." + name;
		else
			this.identifyingName = name;
	}

	public IInspectRunner getSpy() {
		return inspectRunner;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public boolean isHighlightable() {
		return highlightable;
	}

	public String getIdentifyingName() {
		return identifyingName;
	}

	public String getRealName() {
		return realName;
	}

	/**
	 * This does not change getIdentifyingName, which keeps the value chosen in the constructor.
	 */
	public void setRealName(String realName) {
		this.realName = realName;
	}
}
