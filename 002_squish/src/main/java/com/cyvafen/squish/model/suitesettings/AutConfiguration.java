/*
 * Reads and writes the settings of the application under test through a shared SuiteConfSettings
 * store, whose keys AUT, CLASS, LAUNCHER, CLASSPATH, WRAPPERS and others hold the launch
 * configuration. Getters catch a missing key and return an empty value or a default, so callers do
 * not handle NoSuchKeyException. The AUT entry is a list whose first element is the program and
 * whose remaining elements are its arguments, and CLASS has the same shape for a Java main class.
 * Several setters remove entries that belong to another launch mode, and setAUT and
 * setJavaWebStartUri consult the WRAPPERS entry, so wrappers should be set before them.
 */
package com.cyvafen.squish.model.suitesettings;

import com.cyvafen.squish.internal.suitesettings.SuiteConfSettings;
import com.cyvafen.squish.util.NoSuchKeyException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class AutConfiguration implements IAutConfiguration {

    /**
     * LAUNCHER value written by setAUT when the iOS wrapper is configured.
     */
    public static final String IPHONE_LAUNCHER = "iphonelauncher";
    /**
     * LAUNCHER value marking the AUT entry as a Java Web Start URI instead of a program; getAUT
     * then reports no AUT and getJavaWebStartUri returns it.
     */
    public static final String JAVAWS_LAUNCHER = "javaws";
    /**
     * Shared store behind every getter and setter of this class.
     */
    private final SuiteConfSettings settings;

    public AutConfiguration(SuiteConfSettings settings) {
        this.settings = settings;
    }


    /*
     * Returns the first element of the AUT entry, ignoring any launcher.
     */
    private String getInternalAUT(boolean expand) {
        // A missing key and an empty list both end in the empty string returned at the bottom.
        try {
            List<String> cmdLine = settings.getListEntry("AUT", expand);
            if (cmdLine.size() > 0) {
                return cmdLine.get(0);
            }
        } catch (NoSuchKeyException e) {
        }
        return new String();
    }

    public String getAUT(boolean expand) {
        try {
            // A Web Start launcher means the AUT entry holds a URI, so no AUT is reported; a
            // missing LAUNCHER falls through to the plain first element.
            String launcher = settings.getEntry("LAUNCHER");
            if (JAVAWS_LAUNCHER.equals(launcher)) {
                return "";
            }
        } catch (NoSuchKeyException e) {
        }
        return getInternalAUT(expand);
    }

    public void setAUT(String aut) {
        List<String> cmdLine;
        try {
            // Read unexpanded so variables in the stored arguments are written back unchanged; any
            // failure starts a fresh list that holds only the new AUT.
            cmdLine = settings.getListEntry("AUT", false);
        } catch (Exception e) {
            cmdLine = new ArrayList<String>();
        }
        if (cmdLine.size() == 0) {
            cmdLine.add(aut);
        } else {
            cmdLine.set(0, aut);
        }
        // The arguments after the AUT are kept; a path containing a space is wrapped in double
        // quotes, e.g. my app becomes "my app", so it stays one element of the list.
        settings.setListEntry("AUT", cmdLine);

        // The launcher depends only on WRAPPERS: with iOS it becomes iphonelauncher, otherwise any
        // launcher, a Web Start one included, is dropped.
        if (getToolkitWrappers().contains(ToolkitWrappers.iOS)) {
            settings.setEntry("LAUNCHER", IPHONE_LAUNCHER);
        } else {
            settings.unsetEntry("LAUNCHER");
        }

        if (getToolkitWrappers().contains(ToolkitWrappers.Java)) {
            // Setting an AUT clears the CLASS entry...
            settings.unsetEntry("CLASS");
            settings.unsetEntry("LAUNCHER");
        }
    }


    /**
     * Arguments come from CLASS when it has at least one element, otherwise from AUT, and the head
     * is then dropped. Example: CLASS = [com.x.Main, -v, in.txt] gives [-v, in.txt]; with no CLASS
     * and AUT = [app] it gives an empty list.
     */
    public List<String> getAUTArguments(boolean expand) {
        List<String> l;
        try {
            l = settings.getListEntry("CLASS", expand);
            if (l.size() == 0) {
                // A missing AUT here is caught below, which retries AUT and then returns an empty
                // list.
                l = settings.getListEntry("AUT", expand);
            }
        } catch (NoSuchKeyException nske) {
            try {
                l = settings.getListEntry("AUT", expand);
            } catch (NoSuchKeyException e) {
                return new Vector<String>();
            }
        }
        if (l.size() > 0) {
            // the first element is the main class or the application itself
            l.remove(0);
        }
        return l;
    }

    /**
     * Replaces all arguments and keeps the current head: the main class when CLASS has one, else
     * the first AUT element, which is the empty string when AUT is unset.
     */
    public void setAUTArguments(List<String> arguments) {
        List<String> l = new LinkedList<String>();
        String mainclass = getJavaMainClass(false);
        if (mainclass.length() > 0) {
            l.add(mainclass);
            l.addAll(arguments);
            settings.setListEntry("CLASS", l);
        } else {
            l.add(getInternalAUT(false));
            l.addAll(arguments);
            settings.setListEntry("AUT", l);
        }
    }

    /**
     * First element of CLASS, or the empty string when CLASS is missing or empty.
     */
    public String getJavaMainClass(boolean expand) {
        try {
            List<String> s = settings.getListEntry("CLASS", expand);
            if (s.size() > 0) {
                return s.get(0);
            } else {
                return "";
            }
        } catch (NoSuchKeyException e) {
            return "";
        }
    }
    /**
     * Unlike setAUT, this clears AUT and LAUNCHER whatever the wrappers are.
     */
    public void setJavaMainClass(String javaMainClass) {
        List<String> cmdLine;
        try {
            cmdLine = settings.getListEntry("CLASS", false);
        } catch (Exception e) {
            cmdLine = new ArrayList<String>();
        }
        if (cmdLine.size() == 0) {
            cmdLine.add(javaMainClass);
        } else {
            cmdLine.set(0, javaMainClass);
        }
        // Like setAUT, the stored arguments after the class name are kept.
        settings.setListEntry("CLASS", cmdLine);

        // Setting a CLASS entry clears the AUT entry...
        settings.unsetEntry("AUT");
        settings.unsetEntry("LAUNCHER");
    }

    public String getJavaClassPath(boolean expand) {
        try {
            return settings.getEntry("CLASSPATH", expand);
        } catch (NoSuchKeyException e) {
            return new String();
        }
    }

    public void setJavaClassPath(String javaClassPath) {
        List<String> cmdLine;
        try {
            cmdLine = settings.getListEntry("CLASSPATH");
        } catch (Exception e) {
            cmdLine = new ArrayList<String>();
        }
        if (cmdLine.size() == 0) {
            cmdLine.add(javaClassPath);
        } else {
            cmdLine.set(0, javaClassPath);
        }
        // Only the given string is stored, as a single value under CLASSPATH.
        settings.setEntry("CLASSPATH", javaClassPath);
    }

    /**
     * A URI is returned only when the Java wrapper is configured and LAUNCHER is javaws; it is the
     * first AUT element, read unexpanded.
     */
    public String getJavaWebStartUri(boolean expand) {
        if (!getToolkitWrappers().contains(ToolkitWrappers.Java)) {
            return "";
        }
        try {
            String launcher = settings.getEntry("LAUNCHER");
            if (!JAVAWS_LAUNCHER.equals(launcher)) {
                return "";
            }
            return getInternalAUT(false);
        } catch (NoSuchKeyException e) {
        }
        return "";
    }

    public void setJavaWebStartUri(String uri) {
        // Without the Java wrapper nothing is stored, so WRAPPERS must be set first.
        if (!getToolkitWrappers().contains(ToolkitWrappers.Java)) {
            return;
        }
        settings.setEntry("AUT", uri);
        settings.setEntry("LAUNCHER", JAVAWS_LAUNCHER);

        // Setting a LAUNCHER entry also clears the CLASS entry...
        settings.unsetEntry("CLASS");
    }

    public String getLauncherArguments() {
        try {
            return settings.getEntry("LAUNCHER_ARGUMENTS");
        } catch (NoSuchKeyException e) {
            return "";
        }
    }

    public void setLauncherArguments(String args) {
        settings.setEntry("LAUNCHER_ARGUMENTS", args);
    }

    /**
     * The Android AUT field has the form package/activity; the package is the text before the
     * first '/', or the whole field without one. Example: com.example.app/.Main gives
     * com.example.app.
     */
    public String getAndroidPackage(boolean expand) {
        final String autField = getInternalAUT(expand);
        int sep = autField.indexOf('/');
        if (sep >= 0) {
            return autField.substring(0, sep);
        } else {
            return autField;
        }
    }

    /**
     * Keeps the current activity: package org.demo with activity .Main gives org.demo/.Main; an
     * empty package or an empty activity leaves just the package.
     */
    public void setAndroidPackage(String packageName) {
        final String currentActivity = getAndroidActivity(false);
        final String newAutField;
        if (!"".equals(currentActivity) && !"".equals(packageName)) {
            newAutField = packageName + "/" + currentActivity;
        } else {
            newAutField = packageName;
        }
        settings.setEntry("AUT", newAutField);
    }

    public String getAndroidActivity(boolean expand) {
        final String autField = getInternalAUT(expand);
        int sep = autField.indexOf('/');
        // Uses sep > 0, so a field starting with '/' such as /.Main yields no activity here, while
        // getAndroidPackage yields an empty package for it.
        if (sep > 0) {
            return autField.substring(sep+1);
        } else {
            return "";
        }
    }

    /**
     * Rebuilds the field from the current package; an empty activity removes the /activity part.
     */
    public void setAndroidActivity(String activity) {
        final String currentPackage = getAndroidPackage(false);
        final String newAutField;
        if ("".equals(activity)) {
            newAutField = currentPackage;
        } else {
            newAutField = currentPackage + "/" + activity;
        }
        settings.setEntry("AUT", newAutField);
    }


    /**
     * Matches normalized WRAPPERS names to enum constants by toString; the set drops duplicates,
     * e.g. WRAPPERS [SWT, AWT] yields a single Java entry, and the order of the returned list is
     * not defined.
     */
    public List<ToolkitWrappers> getToolkitWrappers() {
        List<String> testsuiteWrappers = getNormalizedWrappersEntry();
        Set<ToolkitWrappers> w = new HashSet<ToolkitWrappers>();
        for (ToolkitWrappers toolkitWrapper : ToolkitWrappers.values()) {
            if (testsuiteWrappers.contains(toolkitWrapper.toString())) {
                w.add(toolkitWrapper);
            }
        }
        return new ArrayList<ToolkitWrappers>(w);
    }

    /**
     * Returns an empty list when WRAPPERS is missing.
     */
    private List<String> getNormalizedWrappersEntry() {
        List<String> testsuiteWrappers;
        try {
            testsuiteWrappers = settings.getListEntry("WRAPPERS");
        } catch (NoSuchKeyException e1) {
            return new ArrayList<String>();
        }
        for (int i = 0; i < testsuiteWrappers.size(); ++i) {
            // SWT and AWT are treated as Java
            if (testsuiteWrappers.get(i).equals("SWT") || testsuiteWrappers.get(i).equals("AWT")) {
                testsuiteWrappers.set(i, "Java");
            }
        }
        return testsuiteWrappers;
    }

    /**
     * @see IAutConfiguration#getAdditionalWrappers()
     */
    public List<String> getAdditionalWrappers() {
        // A name counts as additional when valueOf finds no constant of exactly that name; SWT and
        // AWT were already renamed to Java, so they do not appear here.
        List<String> testsuiteWrappers = getNormalizedWrappersEntry();
        List<String> w = new ArrayList<String>();
        for (String testsuiteWrapper : testsuiteWrappers) {
            try {
                ToolkitWrappers.valueOf(testsuiteWrapper);
            } catch (IllegalArgumentException e) {
                // Not a known toolkit wrapper, so additional...
                w.add(testsuiteWrapper);
            }
        }
        return w;
    }

    /**
     * Unlike the other wrapper getters, this returns the stored names without turning SWT or AWT
     * into Java.
     */
    public List<String> getWrappers() {
        try {
            return settings.getListEntry("WRAPPERS");
        } catch (NoSuchKeyException nske) {
            return new Vector<String>();
        }
    }

    public void setWrappers(List<String> wrappers) {
        settings.setListEntry("WRAPPERS", wrappers);
    }

    /**
     * True for exactly true, on or yes, case-sensitive, or for any nonzero integer. Example: 2
     * gives true, 0 gives false, and TRUE fails both checks and gives false.
     */
    public boolean getHookIntoSubProcesses() {
        String s;
        try {
            s = settings.getEntry("HOOK_SUB_PROCESSES");
            if (s.equals("true") || s.equals("on") || s.equals("yes")) {
                return true;
            }
        } catch (NoSuchKeyException nske) {
            // Not set, nothing further to do: so false...
            return false;
        }
        try {
            int i = Integer.parseInt(s);
            return (i != 0);
        } catch (NumberFormatException e) {
            // Not true, on etc. Not parseable. So false
            return false;
        }
    }

    /**
     * Writes the words true or false, which getHookIntoSubProcesses reads back.
     */
    public void setHookIntoSubProcesses(boolean hookIntoSubProcesses) {
        if (hookIntoSubProcesses) {
            settings.setEntry("HOOK_SUB_PROCESSES", "true");
        } else {
            settings.setEntry("HOOK_SUB_PROCESSES", "false");
        }
    }

    public String getWorkingDirectory(boolean expand) {
        try {
            return settings.getEntry("CWD", expand);
        } catch (NoSuchKeyException nske) {
            // An unset CWD is reported as the placeholder <AUT_path> rather than as an empty
            // string.
            return "<AUT_path>";
        }
    }

    public void setWorkingDirectory(String dir) {
        settings.setEntry("CWD", dir);
    }

}
