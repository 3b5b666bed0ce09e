package com.cyvafen.squish.runner;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.util.ProcessToolRunner;
import com.cyvafen.squish.util.ProcessToolRunner.NonExecutableApplicationException;
import com.cyvafen.squish.util.Utils;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Vector;

/**
 * Which squishrunner features are available, either from its --capabilities output or derived from
 * its tools API version.
 */
public class ToolsCapabilities {
    public enum Capability
    {
        UnsupportedTools,
        SupportedTools,
        StartAppSupportsAttach,
        MaskEditorSupported,
        RecorderSupportsRecordStart,
        ScriptLanguagesSwitchSupported,
        /**
         * The order of the constants matters: parsing uses valueOf, so each name must match the
         * runner's output exactly.
         */
        HandlesEmptyArgsCorrectly,
        ResultDirOption,
        SetBrowserPathCommand,
        SetAUTPMTimeoutSupported,
        TableVPs,
        SpyParentCommand,
        SpyReloadOMCommand,
        RunnerSupportsDeviceOption,
        RunnerSupportsInteractiveOption, 
        HighlightObject, 
        InspectorIDECapabilities, 
        MultiReportGenerators, 
        ProvideSafariOnWindowsPath, 
        BDDSupport, 
        WriteLicenseKeyFile,
        RunnerSupportsRetryAbortTimeoutArguments,
        RunnerSupportsRandomArgument;
    }
    
    public enum IDECapability {
        HighlightObject;
    }
    private EnumSet<Capability> capabilities = EnumSet.noneOf(Capability.class);
    /**
     * All IDE capabilities are always advertised; none are removed anywhere.
     */
    private EnumSet<IDECapability> ideCapabilities = EnumSet.allOf(IDECapability.class);
    private int toolsVersion;
    
    //Tools API version from which --startapp supports the --attach switch.
    private static final Integer STARTAPP_HAS_ATTACH_SWITCH = new Integer(5);
    
    //Tools API version from which the mask editor is supported.
    private static final Integer MASKEDITOR_TOOLSVERSION = new Integer(4);

	//Tools API version from which the recorder supports --recordStart.
    private static final Integer RECORDSTART_SWITCH_TOOLSVERSION = new Integer(3);
    
    //Tools API version introduced ability to specify script language via
    //the "--lang" switch.
    private static final Integer SCRIPTLANGUAGE_SWITCH_TOOLSVERSION = new Integer(2);
    
    /**
     * Versions from MIN to MAX inclusive (1 to 5) count as supported; anything else, including 0
     * from a failed query, is unsupported.
     */
    private static final Integer MIN_TOOLSVERSION = new Integer(1);
    private static final Integer MAX_TOOLSVERSION = new Integer(5);
    
    /**
     * Capabilities are derived from the version alone, for runners that cannot list their own
     * capabilities.
     */
    public ToolsCapabilities(Integer toolsAPI)
    {
    	init(toolsAPI);
    	initCapabilities(toolsAPI); 	
    }
    
    private void initCapabilities(Integer toolsAPI)
    {
        if (toolsAPI >= SCRIPTLANGUAGE_SWITCH_TOOLSVERSION)
            capabilities.add(Capability.ScriptLanguagesSwitchSupported);
        if (toolsAPI >= STARTAPP_HAS_ATTACH_SWITCH)
            capabilities.add(Capability.StartAppSupportsAttach);
        if (toolsAPI >= RECORDSTART_SWITCH_TOOLSVERSION)
            capabilities.add(Capability.RecorderSupportsRecordStart);
        if (toolsAPI >= MASKEDITOR_TOOLSVERSION)
            capabilities.add(Capability.MaskEditorSupported);
    }
    
    private void init(Integer toolsAPI)
    {
    	this.toolsVersion = toolsAPI;
        if (toolsAPI >= MIN_TOOLSVERSION && toolsAPI <= MAX_TOOLSVERSION) 
        {
        	Logging.log().warning("Tools Version considered supported: " + toolsAPI);
            capabilities.add(Capability.SupportedTools);
        }
        else
        {
            Logging.log().warning("Tools Version considered unsupported: " + toolsAPI);
            capabilities.add(Capability.UnsupportedTools);
        }
    }
    
    /**
     * A non-empty capability list takes precedence over the version-derived capabilities;
     * version-based flags are only used when the list is empty. SupportedTools or UnsupportedTools
     * is always set from the version.
     */
    public ToolsCapabilities(String strcapabilities, Integer toolsAPI)
    {
        Logging.log().warning(String.format("Init ToolsCapabilities with caps='%s' and version=%d",strcapabilities,toolsAPI));
        init(toolsAPI);
        if (strcapabilities.length() > 0)
        {
            // Only the first output line is read; it is a comma-separated list of names, and empty
            // entries such as ",," are skipped.
            String line = strcapabilities.split("\n")[0];
            String[] caps = line.split(",");
            for (String cap : caps)
            {
                if (cap.length() > 0)
                {
                    try {
                        capabilities.add(Capability.valueOf(cap));
                    }
                    catch (IllegalArgumentException e)
                    {
                        // Unknown names are logged and ignored, so newer runners still work with
                        // this client.
                        Logging.log().warning(String.format("Unknown (probably just not used) capability reported by runner: '%s'",cap));
                    }
                }
            }
        }
        else
        {
        	initCapabilities(toolsAPI);
        }
    }
    
    public int getToolsVersion()
    {
    	return toolsVersion;
    }
    
    public boolean hasCapability(Capability c)
    {
		return capabilities.contains(c);
    }
    
    /**
     * Requires SupportedTools and no UnsupportedTools. A runner that also reports UnsupportedTools
     * in its list makes the result false.
     */
    public boolean isUsable()
    {
    	return capabilities.contains(Capability.SupportedTools) && !capabilities.contains(Capability.UnsupportedTools);
    }
    
    public String toString()
    {
        return "{Capabilities: " + capabilities.toString() + ", Version: " + toolsVersion + "}";
    }
    
    public String ideCapabilitiesToString()
    {
    	Collection<String> strCaps = new Vector<String>();
    	for (IDECapability c : ideCapabilities)
    		strCaps.add(c.name());
    	return Utils.join(strCaps, ",");
    }
    
    /**
     * Never throws. If either query fails, the version stays 0 (unsupported) or the capabilities
     * stay empty, so the result may not be usable.
     */
    public static ToolsCapabilities readToolsCapabilities(String sqDir) {
        String version  = "";
        Integer i       = new Integer(0);
        try {
            ProcessToolRunner pt = RunnerProcessFactory.getToolsVersionRunner(sqDir);
            int exitCode = pt.execute();
            version = pt.getStdout();
            String versionstr = version.toString().trim();
            if (!Utils.isEmpty(versionstr)) {
                try {
                    // Non-numeric output is logged and the version stays 0.
                    i = new Integer(versionstr);
                } 
                catch (NumberFormatException nfe) {
                    Logging.logException(nfe);
                }
            }
            Logging.log().warning(String.format(
                    "Running squishrunner --toolsVersion (with squishDir set to '%s') yields error code: %d\n" +
                            "stdout: %s\n" + 
                            "stderr: %s"
                            ,sqDir,exitCode
                            ,pt.getStdout().length() > 0 ? pt.getStdout() : "<None>"
                            ,pt.getStderr().length() > 0 ? pt.getStderr() : "<None>"));
        } catch (IOException e) {
            Logging.logException("could not run squishrunner --toolsVersion",e);
        } catch (InterruptedException e) {
            Logging.logException("could not run squishrunner --toolsVersion",e);
        } catch (NonExecutableApplicationException e) {
            Logging.logException("Could not execute squishrunner --toolsVersion",e);
        }
        // Queried even if the version query failed; the two results are independent.
        String caps = "";
        try {
            ProcessToolRunner pt = RunnerProcessFactory.getCapabilitiesRunner(sqDir);
            int exitCode = pt.execute();
            caps = pt.getStdout().trim();
            Logging.log().warning(String.format(
                    "Running squishrunner --capabilities (with squishDir set to '%s') yields error code: %d\n" +
                            "stdout: %s\n" + 
                            "stderr: %s"
                            ,sqDir,exitCode
                            ,caps.length() > 0 ? caps : "<None>"
                            ,pt.getStderr().length() > 0 ? pt.getStderr() : "<None>"));
        } catch (IOException e) {
            Logging.logException("could not run squishrunner --capabilities",e);
        } catch (InterruptedException e) {
            Logging.logException("could not run squishrunner --capabilities",e);
        } catch (NonExecutableApplicationException e) {
            Logging.logException("Could not execute squishrunner --capabilities",e);
        }
        return new ToolsCapabilities(caps, i);
    }
}
