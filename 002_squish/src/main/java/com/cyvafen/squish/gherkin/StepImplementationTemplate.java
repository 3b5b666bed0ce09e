package com.cyvafen.squish.gherkin;

/**
 * Text pieces for generating step implementation code in the suite's script language.
 */
public interface StepImplementationTemplate {
    /**
     * Returns the scripting language/dialect specific preamble for step implementations.
     *
     * For a suite containing a Ruby script the method would return something
     * like <code>require 'squish'</code>, while for a suite with a Python script
     * it would return <code>import squish</code>.
     */
    String getPreamble();
    /**
     * Returns scripting language/dialect specific boilerplate text for the
     * body of a script, if an associatd file does not exist yet.
     *
     * This method is rather deprecated and instead you should use the
     * methods getScriptTemplateHeader, getScriptTemplateBody and
     * getScriptTemplateFooter. For Feature Files there is an exception,
     * and here this method can be used to get the code for a new step
     * implementation, so here the template is given by a string.
     *
     * The following placeholders are recognized: &lt;test_case&gt; - the
     * feature file keyword following by the step text e.g.
     * &quot;When foo&quot;, &lt;function_name&gt; - the automatically
     * generated name of the gherkin step function, &lt;arg_list&gt; -
     * a comma and space separated list of arguments of the gherkin step
     * or an empty string if are none, &lt;and_args&gt; - a comma and space
     * separated list of string arguments of the gherkin step or an empty
     * string if are none and any stray separator is removed, &lt;feature_file&gt; -
     * the full path to the feature file, &lt;step_text&gt; - the step description of the gherkin step,
     * if specified this should be the full multi-line text "&quot;&quot;&quot;
     * This is my multi-line&lt;NEWLINE&gt;
     * string step&lt;NEWLINE&gt;
     * &lt;def_four_spaces&gt;argument&quot;&quot;&quot;",
     * &lt;def_four_spaces&gt; - string containing 4 spaces and no newline,
     * &lt;NEWLINE&gt; - newline string suitable for writing files,
     * &lt;table_args&gt; - comma-separated list of gherkin step table arguments
     * enclosed in brackets e.g. &quot;&lt;[1, 2, 3], [4, 5, 6]]&gt;&quot;
     * or an empty string if there are no table arguments.
     */ 
    String getScriptTemplate();

    /**
     * The header part of the complete script template.
     * It contains the part of the script template which should be placed
     * above all generated step implementations
     */
    String getScriptTemplateHeader();
    /**
     * The body part of the complete script template.
     * It contains the part of the script template which should be
     * placed before and after and whole gherkin step implementation
     */
    String getScriptTemplateBody();
    /**
     * The footer part of the complete script template.
     * It contains the part which should be placed at the end of the file
     */
    String getScriptTemplateFooter();
}
