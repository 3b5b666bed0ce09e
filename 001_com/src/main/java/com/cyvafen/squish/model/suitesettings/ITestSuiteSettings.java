/*
 * Declares operations on a whole test suite's configuration: reading and writing it through
 * streams, its version, the AUT settings, script language, environment file, test case list,
 * wrappers, naming scheme, implicit AUT start and object map file. Several AUT methods mirror
 * those of IAutConfiguration, which getApplicationUnderTest returns. Instances come from
 * TestSuiteSettingsFactory.
 */
package com.cyvafen.squish.model.suitesettings;

import com.cyvafen.squish.model.scriptlanguages.IScriptLanguage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface ITestSuiteSettings {

	void read(InputStream input) throws IOException, ParsingException;
	
	void write(OutputStream output) throws IOException;
	
	int getVersion();
	
	void setVersion(int version);
	
	IAutConfiguration getApplicationUnderTest();
	
    /**
     * Placeholder that AutConfiguration.getWorkingDirectory returns when no CWD entry is stored.
     */
    String AUT_DIRECTORY    = "<AUT_path>"; //$NON-NLS-1$

    String SERVER_DIRECTORY = "<CWD_of_Server>"; //$NON-NLS-1$

    int MULTIPROP = 0;
    
    int HIERARCHICAL = 1;

    int RECENTSUITECONFVERSION = 3;
	
	String getAUT(boolean expand);
	
	String getJavaMainClass(boolean expand);
	
	String getJavaClassPath(boolean expand);

	void setAUT(String aut);
	
	void setJavaMainClass(String javaMainClass);
	
	void setJavaClassPath(String javaClassPath);
	
	List<String> getAUTArguments(boolean expand);

	List<ToolkitWrappers> getToolkitWrappers();

	List<String> getAdditionalWrappers();
	
	void setAUTArguments(List<String> arguments);
	
	IScriptLanguage getTestScriptLanguage();
	
    /**
     * InvalidKeyException is unchecked, so callers are not forced to handle it despite this throws
     * clause.
     */
    void setTestScriptLanguage(IScriptLanguage language) throws InvalidKeyException;
    
    String getEnvVarsFileName(boolean expand);

    void setEnvVarsFileName(String fileName);
    
    List<String> getTestCases();
    
    void setTestCases(List<String> testCases);
    
    void addTestCase(String testCase);

    void removeTestCase(String testCase);

    List<String> getWrappers();
    
    void setWrappers(List<String> wrappers);
    
    boolean getHookIntoSubProcesses();
    
    void setHookIntoSubProcesses(boolean hookIntoSubProcesses);
    
    String getWorkingDirectory(boolean expand);
    
    void setWorkingDirectory(String dir);
    
    int getNamingScheme();
    
    void setNamingScheme(int namingScheme);
    
    boolean implicitAUTStart();
    
    void setImplicitAUTStart(boolean implicitAutStart);

    String getObjectMapFile(boolean expand);

    void setObjectMapFile(String fileName);
	
}
