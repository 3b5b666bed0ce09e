<#-- View of the task's settings: the fields SquishTaskConfigurator puts in the context. -->
<dl>
    <dt>Test suites</dt><dd><pre>${test_suite!}</pre></dd>
    <dt>Test cases</dt><dd>${test_case!}</dd>
    <dt>Use a running squishserver</dt><dd>${notss!}</dd>
    <dt>squishserver host</dt><dd>${host!}</dd>
    <dt>squishserver port</dt><dd>${port!}</dd>
    <dt>Environment variables</dt><dd>${envvar!}</dd>
    <dt>Register an AUT</dt><dd>${regaut!}</dd>
    <dt>AUT name</dt><dd>${autname!}</dd>
    <dt>AUT path</dt><dd>${autpath!}</dd>
    <dt>Extra options</dt><dd><pre>${extra_options!}</pre></dd>
</dl>
