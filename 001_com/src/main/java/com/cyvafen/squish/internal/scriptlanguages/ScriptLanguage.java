package com.cyvafen.squish.internal.scriptlanguages;

import com.cyvafen.squish.model.scriptlanguages.IScriptLanguage;

/**
 * 
 * Script languages description 
 * 
 *
 */
public class ScriptLanguage implements IScriptLanguage {

	private final String fileExtension;
	private final String name;
	private final IScriptLanguage.Id id;
	private final boolean creationSupport;
	
	/**
	 * Creates a script language descriptor
	 * 
	 * @param fileExtension	targeted extension
	 * @param name		targeted name
	 * @param id	language identifier
	 */
	public ScriptLanguage(String fileExtension, String name, IScriptLanguage.Id id) 
	{
		// Descriptors built without the flag count as supporting script creation.
		this( fileExtension, name, id, true );
	}
	
	/**
	 * Creates a script language descriptor
	 * 
	 * @param fileExtension	targeted extension
	 * @param name		targeted name
	 * @param id	language identifier
	 * @param replaySupportOnly 	set to true when script creation is supported
	 */
	public ScriptLanguage(String fileExtension, String name, IScriptLanguage.Id id, boolean replaySupportOnly) 
	{
		this.fileExtension = fileExtension;
		this.name = name;
		this.id = id;
		// The flag is stored as given and returned by hasCreationSupport(), so true means creation
		// is supported despite the parameter name.
		this.creationSupport = replaySupportOnly;
	}
	
	public IScriptLanguage.Id getId() {
		return id;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public String getName() {
		return name;
	}
	
	public boolean hasCreationSupport() {
		return creationSupport;
	}
	
	@Override
	public String toString() {
		return getId().toString();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the id feeds the hash, matching equals(), which compares ids alone.
		result = prime * result + ((getId()== null) ? 0 : getId().hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Any IScriptLanguage with an equal id counts as equal, even one of another class; a null
		// id here throws NullPointerException.
		if (obj instanceof IScriptLanguage) {
			return getId().equals( ( (IScriptLanguage) obj).getId() );
		} else {
			return super.equals(obj);
		}
	}

}
