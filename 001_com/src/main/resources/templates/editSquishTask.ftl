<#-- Edit form of the task: the fields SquishTaskConfigurator puts in the context. -->
<label for="test_suite">Test suites (one per line, "#" disables a line, "dir/*" takes every suite_ in dir)</label>
<textarea id="test_suite" name="test_suite">${test_suite!}</textarea>
<label for="test_case">Test cases (comma-separated, empty for all)</label>
<input type="text" id="test_case" name="test_case" value="${test_case!}"/>
<label><input type="checkbox" name="notss" value="true"<#if (notss!"")?has_content> checked</#if>/> Use a running squishserver</label>
<label for="host">squishserver host</label>
<input type="text" id="host" name="host" value="${host!}"/>
<label for="port">squishserver port</label>
<input type="text" id="port" name="port" value="${port!}"/>
<label for="envvar">Environment variables (NAME=VALUE, space-separated)</label>
<input type="text" id="envvar" name="envvar" value="${envvar!}"/>
<label><input type="checkbox" name="regaut" value="true"<#if (regaut!"")?has_content> checked</#if>/> Register an AUT</label>
<label for="autname">AUT name</label>
<input type="text" id="autname" name="autname" value="${autname!}"/>
<label for="autpath">AUT path</label>
<input type="text" id="autpath" name="autpath" value="${autpath!}"/>
<label for="extra_options">Extra options (--tags, --random, --abortOnFail, --snoozeFactor; each argument on its own line)</label>
<textarea id="extra_options" name="extra_options">${extra_options!}</textarea>
