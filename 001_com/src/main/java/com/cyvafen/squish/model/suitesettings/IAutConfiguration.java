/*
 * Declares typed access to a test suite's application-under-test settings, implemented by
 * AutConfiguration over a SuiteConfSettings store. Getters taking expand choose between the stored
 * text and its expanded form. The Java, Android and Web Start accessors are alternative views of
 * the same AUT settings.
 */
package com.cyvafen.squish.model.suitesettings;

import java.util.List;

public interface IAutConfiguration {

	String getAUT(boolean expand);

	void setAUT(String aut);

	List<String> getAUTArguments(boolean expand);

	void setAUTArguments(List<String> arguments);

	String getJavaMainClass(boolean expand);

	void setJavaMainClass(String javaMainClass);

	String getJavaClassPath(boolean expand);

	void setJavaClassPath(String javaClassPath);

	String getJavaWebStartUri(boolean expand);

	void setJavaWebStartUri(String uri);
	
	String getAndroidPackage(boolean expand);

	void setAndroidPackage(String packageName);

	String getAndroidActivity(boolean expand);

	void setAndroidActivity(String activity);

	String getLauncherArguments();

	void setLauncherArguments(String arguments);

	List<ToolkitWrappers> getToolkitWrappers();

	List<String> getAdditionalWrappers();

	List<String> getWrappers();

	void setWrappers(List<String> wrappers);

	boolean getHookIntoSubProcesses();

	void setHookIntoSubProcesses(boolean hookIntoSubProcesses);

	String getWorkingDirectory(boolean expand);

	void setWorkingDirectory(String dir);
}
