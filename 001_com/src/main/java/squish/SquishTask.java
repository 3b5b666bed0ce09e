/*
 * Runs a build task that drives squishrunner through the executor against one or more test suites
 * and hands each suite's XML result file to Bamboo's test collation. execute stores the build
 * logger and task context in fields. setupTests then reads the agent's "squish" capability and the
 * task configuration to configure the executor, resolve suite folders, create the result folder
 * and open runner.log and server.log. Listeners are attached, the AUT is optionally registered
 * with the squishserver singleton, runTests walks the resolved suites through runTestSuite, and
 * the AUT is then unregistered and the logs closed. The build outcome comes from the collated test
 * failures, not from squishrunner's exit code.
 */
package squish;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.build.test.TestCollationService;
import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.task.TaskType;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext;
import com.atlassian.plugin.PluginAccessor;
import com.cyvafen.squish.execute.ITestExecutor;
import com.cyvafen.squish.execute.ReportGenAlreadyUsedException;
import com.cyvafen.squish.execute.TestExecutorFactory;
import com.cyvafen.squish.server.SquishServer;
import com.cyvafen.squish.server.SquishServerException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class SquishTask implements TaskType
{
    /**
     * capabilityContext supplies the "squish" installation path, and testCollationService parses
     * each suite's result file into the build's test results.
     */
    private final ProcessService processService;
    private final TestCollationService testCollationService;
    private final CapabilityContext capabilityContext;
    private final PluginAccessor pluginAccessor;


    //class variables
    private BuildLogger buildLogger = null;
    /**
     * execute assigns taskContext and buildLogger before any helper runs, and every private method
     * reads them, so the helpers depend on being reached through execute.
     */
    private TaskContext taskContext = null;
    /**
     * Created once per task object in the constructor; setupTests configures it on each run, and
     * runTestSuite changes only the report file and suite folder between suites.
     */
    private ITestExecutor executor;
    /**
     * Suite folders resolved by setupTests and walked in list order by runTests.
     */
    private ArrayList<File> absoluteTestSuites = new ArrayList<>();
    /**
     * resultDir is <working dir>/squish; resultFile is the name of the current suite's XML report
     * inside it and is rewritten for each suite.
     */
    private String resultDir = null;
    private String resultFile = null;
    private String port;
    private String host;
    /**
     * Set by setupTests when "regaut" is non-empty; execute then registers autname and autpath
     * before the runs and unregisters them afterwards.
     */
    private Boolean regaut = false;
    private String autname; // AUT Name for registering
    private String autpath; // AUT path for registering
    private EnumSet<ITestExecutor.ReportGen> supportedGenerators;
    private ExtraOptions extraOptions;



    /**
     * Holds the last squishrunner return code, which is only logged.
     */
    private int executor_rc = 0;
    private SquishResultListener squishResultListener;
    /**
     * Opened by setupTests, handed to the result listener, and closed by execute both when AUT
     * registration fails and after the runs.
     */
    private PrintStream runnerLog;
    private PrintStream serverLog;


    public SquishTask(final CapabilityContext capabilityContext,
                      ProcessService processService,
                      TestCollationService testCollationService,
                      PluginAccessor pluginAccessor
    )
    {
        this.processService = processService;
        this.testCollationService = testCollationService;
        this.capabilityContext = capabilityContext;
        this.pluginAccessor = pluginAccessor;
        this.executor = TestExecutorFactory.createExecutor();
    }

    // Translates the test suite path into absolute path
    private File makeAbsolutePath(String testSuite, TaskContext taskContext){

        // A relative path is resolved against the build working directory, so "suites/suite_a"
        // becomes <working dir>/suites/suite_a; absolute paths are returned unchanged, and
        // existence is not checked here.
        File testSuiteFile = new File(testSuite);
        if (!testSuiteFile.isAbsolute()) {
            testSuiteFile = new File(taskContext.getWorkingDirectory(),testSuite);
        }
        return testSuiteFile;
    }


    // Expand "root/*" into the full list of all suite_ directories. the rest of the line is taken as-is and used for the test suite
    private ArrayList<File> evaluateTestSuitesList(String[] testSuites, TaskContext taskContext) {

        ArrayList<File> expandedTestSuites = new ArrayList<>();

        // Each configuration line yields zero or more suite folders, added in line order.
        for (String testSuiteLine : testSuites) {
            // The log text drops every "#" in the line, so "#suite_a" is reported as "suite_a".
            if (testSuiteLine.startsWith("#")){ // disable a line in the Test Suite list
                buildLogger.addBuildLogEntry("Test suite: \""+ testSuiteLine.replace("#", "") +"\" was excluded from the execution.");
                continue;
            }

            if (testSuiteLine.endsWith("\\*") || testSuiteLine.endsWith("/*")) {
                try {
                    File testSuiteFile = makeAbsolutePath(testSuiteLine.substring(0, testSuiteLine.length()-1), taskContext);

                    // Filter out only suite_ directories
                    File[] directories = testSuiteFile.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.startsWith("suite_") &&
                                    new File(dir, name).isDirectory();
                        }
                    });

                    // Add all directories found into the list
                    for (File directory : directories) {
                        expandedTestSuites.add(directory);
                    }
                } catch (Exception e) {
                    // If the parent is not a listable folder, listFiles yields null and the
                    // for-each throws, landing here; the empty list also drops suites collected
                    // from earlier lines, so validateTestSuites then fails setup with the
                    // empty-list error.
                    buildLogger.addErrorLogEntry("Error: The Test suite parent directory is incorrect: \n"+testSuiteLine);
                    return new ArrayList<>(); // return empty array and error message it
                }
            } else {
                // Any other line is one suite path, taken exactly as written, including
                // surrounding spaces.
                File testSuiteFile = makeAbsolutePath(testSuiteLine, taskContext);
                expandedTestSuites.add(testSuiteFile);
            }
        }
        return expandedTestSuites;
    }

    /**
     * Fails on an empty list or at the first entry that is not an existing folder; entries up to
     * and including that one are logged, and later entries are not checked.
     */
    private Boolean validateTestSuites(ArrayList<File> testSuites) {
        if (testSuites.isEmpty()) {
            buildLogger.addErrorLogEntry("Test suite list is empty!");
            return false;
        }
        for (File testSuiteFile : testSuites) {
            buildLogger.addBuildLogEntry("Test suite: \""+ testSuiteFile.getAbsolutePath() +"\"");
            if (!testSuiteFile.exists() || !testSuiteFile.isDirectory()) {
                buildLogger.addErrorLogEntry("Test suite does not exist on this agent!");
                return false;
            }
        }

        return true;

    }

    /**
     * Only an existing folder is passed to the executor; support for the HTML report generator
     * serves as the version check, and the supported set is kept in supportedGenerators.
     */
    private Boolean validateAndSetSquish(String squishPath) {
        // Check if squish path is valid
        File squishDirFile = new File(squishPath);
        if (squishDirFile.exists() && squishDirFile.isDirectory()){
            try {
                executor.setSquishDirectory(squishPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                buildLogger.addBuildLogEntry(this.getClass().getName()+":" + e.getMessage());
                return false;
            }

            // supports only squish 6 or above
            supportedGenerators = executor.getSupportedReportGenerators();
            if (!supportedGenerators.contains(ITestExecutor.ReportGen.HTML)){
                buildLogger.addErrorLogEntry("Squish 6 or above is required!");
                return false;
            }
        }
        else
        {
            buildLogger.addErrorLogEntry( "Squish DIR is NOT valid." );
            buildLogger.addErrorLogEntry( "Directory " + squishPath + "does not exist on this agent!" );
            return false;
        }
        return true;
    }
    //execute() step 1
    private Boolean setupTests() {
        //squishpath
        String squishDir = capabilityContext.getCapabilitySet().getCapability( "squish" ).getValue();
        // The capability itself is known to exist because execute checks it before calling
        // setupTests; the path is logged before validation so a bad value shows in the build log.
        buildLogger.addBuildLogEntry("Squish installation: \"" + squishDir + "\"");

        // Validate squish before TEST SUITES to provide correct error messages!
        if (!validateAndSetSquish(squishDir)){
            return false;
        }

        // pre evaluate test suite
        String[] testSuites = taskContext.getConfigurationMap().get("test_suite").split("\\r?\\n") ; // list with all Test Suites to execute
        // test_suite was split on LF or CRLF, so each line of the text box is one entry.
        absoluteTestSuites = evaluateTestSuitesList(testSuites, taskContext);
        if (!validateTestSuites(absoluteTestSuites)) {
            buildLogger.addErrorLogEntry("At least one test suite does not exist or list is empty!");
            return false;
        }

        //test case names
        String test_case = taskContext.getConfigurationMap().get("test_case");
        // test_case is only logged here; runTestSuite reads it again for each suite.
        buildLogger.addBuildLogEntry("Test case: " + test_case);

        //
        //squish server options
        //
        String ss = taskContext.getConfigurationMap().get("ss");
        // The configurator writes "ss" only when "notss" is empty, so an empty ss means the
        // squishserver is run outside the task and host and port come from the configuration; port
        // must be a decimal integer, or parseInt throws and the exception leaves execute.
        if ((ss == null) || (ss.length() == 0))
        {
            host = taskContext.getConfigurationMap().get("host");
            buildLogger.addBuildLogEntry("squishserver host: " + host);
            executor.setServerHost(host);

            port = taskContext.getConfigurationMap().get("port");
            buildLogger.addBuildLogEntry("squishserver post: " + port);
            executor.setServerPort(Integer.parseInt(port));
        }
        // AUT registration needs the server started by the task, that is a non-empty ss; the
        // configurator's validate rejects the same combination.
        if (StringUtils.isNotEmpty(taskContext.getConfigurationMap().get("regaut"))){
            regaut = true;
            buildLogger.addBuildLogEntry("Registering AUT enabled");
            autname = taskContext.getConfigurationMap().get("autname");
            buildLogger.addBuildLogEntry("AUT Name: " + autname);
            String ap = taskContext.getConfigurationMap().get("autpath");
            File apFile = new File(ap);
            // A relative AUT path is made absolute against the working directory, so "bin/app"
            // becomes <working dir>/bin/app.
            if (apFile.isAbsolute()){
                autpath = ap;
            }else {
                File abp = new File(taskContext.getWorkingDirectory(), ap);
                autpath = abp.getAbsolutePath();
            }
            buildLogger.addBuildLogEntry("AUT Path: " + autpath);
            if (StringUtils.isEmpty(ss)){
                buildLogger.addErrorLogEntry("Setup error: Registering AUT is enabled, but at the same time option to don't start squishserver automatically is enabled! ");
                return false;
            }
        }

        //Set env variables
        Map<String, String> envMap = new BuildSquishEnv(taskContext.getConfigurationMap().get("envvar")).map();
        // The "envvar" text is parsed by BuildSquishEnv into one map that is given to both the
        // squishserver singleton and the executor, so server and runner see the same variables.
        buildLogger.addBuildLogEntry(this.getClass().getName() + ": Environment variables configured in task: " + envMap.toString());
        SquishServer.getInstance().setEnvVars(envMap); // set env variables for Squish Server
        executor.setEnv(envMap); // set env variables for Squish Runner

        // set HTML ReportGen
        resultDir = taskContext.getWorkingDirectory().toString() + File.separator + "squish";
        // mkdir creates only the last level, <working dir>/squish, and its result is not checked;
        // the HTML report goes to the webreport subfolder of it.
        File sqDir = new File(resultDir);
        if( !(sqDir.exists()) ) sqDir.mkdir();
        try
        {
            // An HTML generator already present on this executor surfaces as
            // ReportGenAlreadyUsedException and fails setup.
            executor.addReportGen( ITestExecutor.ReportGen.HTML, new File(resultDir+ File.separator+"webreport") );
        }
        catch( ReportGenAlreadyUsedException ex )
        {
            buildLogger.addErrorLogEntry( "Failed to Add additional HTML report generator" );
            buildLogger.addErrorLogEntry(this.getClass().getName() + ":" + ex.getMessage());
            ex.printStackTrace();
            return false;
        }

        // Squish Extra Options
        try {
            // A parse error in "extra_options" fails setup; otherwise its tag filters,
            // abortOnFail, randomSequence and snoozeFactor are applied to the executor below.
            extraOptions = new ExtraOptions(taskContext.getConfigurationMap().get("extra_options"));
        } catch (ExtraOptions.ExtraOptionsParseException e) {
            buildLogger.addErrorLogEntry(e.getMessage());
            e.printStackTrace();
            return false;
        }

        // Tag filter
        for (String tagFilters: extraOptions.tagFilters){
            buildLogger.addBuildLogEntry("Extra Options: Add tag filter: "+ tagFilters);
            executor.addTagFilter(tagFilters);
        }

        // Abort on fail
        if (extraOptions.abortOnFail){
            buildLogger.addBuildLogEntry("Extra Options: Enable abortOnFail");
            executor.enableAbortOnFailure();
        }

        // Random Sequence
        if ( extraOptions.randomSequence >-1){
            buildLogger.addBuildLogEntry("Extra Options: Set randomSequence to " +extraOptions.randomSequence );
            executor.setRetrySequence(extraOptions.randomSequence);
        }

        // Set snooze factor
        executor.setSnoozeFactor(extraOptions.snoozeFactor);

        // Setup runner.log and server.log
        buildLogger.addBuildLogEntry(this.getClass().getName()+": setup server.log and runner.log");
        File runnerLogFile = new File(resultDir+File.separator+"runner.log");
        File serverLogFile = new File(resultDir+File.separator+"server.log");

        // createNewFile leaves an existing file in place, but PrintStream(File) truncates it, so
        // each run starts both logs empty.
        try {
            runnerLogFile.createNewFile();
            serverLogFile.createNewFile();
            runnerLog = new PrintStream(runnerLogFile);
            serverLog = new PrintStream(serverLogFile);
        } catch (IOException e) {
            buildLogger.addBuildLogEntry(this.getClass().getName()+":" + e.getMessage());
            return false;
        }
        return true;
    }

    // Run test suite
    private Boolean runTestSuite(File absoluteTestSuite){
        /**
         * Run the current test suite
         */
        buildLogger.addBuildLogEntry(this.getClass().getName()+": Execute Test Suite: " + absoluteTestSuite.getAbsolutePath());
        // result file opts
        resultFile = "results_" + taskContext.getId() + "_" + taskContext.getUserDescription().replace( " ", "" ) +"_"+absoluteTestSuite.getName() + ".xml";
        // The report name combines task id, description without spaces and suite folder name: id
        // 3, "Run GUI" and suite_login give results_3_RunGUI_suite_login.xml, so suites of one
        // task get distinct files.
        executor.setReportFile(resultDir + File.separator + resultFile);

        buildLogger.addBuildLogEntry(this.getClass().getName()+": Result file: " + resultFile);

        try {
            executor.setSuiteDirectory(absoluteTestSuite.getAbsolutePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            buildLogger.addBuildLogEntry(this.getClass().getName() + ":" + e.getMessage());
            return false;
        }

        executor_rc = 0;
        String test_case = taskContext.getConfigurationMap().get("test_case");
        try {
            // test_case chooses the call: empty runs the whole suite, a comma list such as
            // "tst_a,tst_b" runs those cases, and anything else runs one case; names are not
            // trimmed, so "tst_a, tst_b" passes " tst_b" with a leading space.
            if ( test_case.equals( "" ) )
            {
                executor_rc = executor.executeTestSuite();
            }
            else
            {
                if (test_case.contains(","))
                {
                    String[] testCases = test_case.split( "," );
                    Vector<String> testCasesV = new Vector<>( Arrays.asList( testCases ) );
                    executor_rc = executor.executeTestCases( testCasesV );
                }
                else executor_rc = executor.executeTestCase( test_case );
            }
        } catch (Exception e) {
            // Any execution exception ends only this suite: its result file is not collated and
            // false is returned.
            e.printStackTrace();
            buildLogger.addBuildLogEntry( this.getClass().getName()+ ":" + e.getMessage() );
            return false;
        }
        // Pass or fail comes from the report collated next, whose path is given relative to the
        // working directory as squish/<resultFile>.
        buildLogger.addBuildLogEntry(this.getClass().getName()+": squishrunner exit code: " + executor_rc);

        // set up the path to the test results
        // this method tries to locate and parse the result xml file

        testCollationService.collateTestResults(taskContext, "squish"+ File.separator + resultFile, new SquishTestReportCollector());
        return true;
    }
    // Run all tests.
    private Boolean runTests(){

        /**
         * Run test suites
         */
        String ss = taskContext.getConfigurationMap().get("ss");
        // Only logs which server mode is configured; nothing is started in this method.
        if ((ss != null) && (ss.length() != 0))
        {
            buildLogger.addBuildLogEntry( this.getClass().getName()+": Starting squishserver (HOST and PORT settings are ignored)..." );
        } else buildLogger.addBuildLogEntry(this.getClass().getName()+": squishserver is NOT started by task.");

        // Run all test suites
        for (File absoluteTestSuite: absoluteTestSuites) {
            // The Boolean from runTestSuite is not read, so a failing suite does not stop the
            // later ones and runTests returns true.
            runTestSuite(absoluteTestSuite);
        }


        return true;
    }

    @Override
    public TaskResult execute(final TaskContext taskContext) throws TaskException
    {

        String sep = File.separator;
        buildLogger = taskContext.getBuildLogger();
        this.taskContext = taskContext;

        TaskResultBuilder resultsBuilder = TaskResultBuilder.newBuilder(taskContext);

        // create a SquishResultListener instance
        squishResultListener = new SquishResultListener(buildLogger);

        // Without the agent's "squish" capability the task fails before setupTests, which reads
        // that capability's value without a null check.
        if( (capabilityContext.getCapabilitySet().getCapability( "squish" )) == null)
        {
            buildLogger.addErrorLogEntry(this.getClass().getName()+": Custom capability \"squish\" is not set for this Agent.");
            return resultsBuilder.failed().build();
        }

        // setup test execution and check configuration requirements
        if (!setupTests()) {
            buildLogger.addErrorLogEntry(this.getClass().getName()+": Failed to setup tests.");
            return resultsBuilder.failed().build();
        }

        // Set runner.log and server.log
        squishResultListener.setRunnerLog(runnerLog);
        squishResultListener.setServerLog(serverLog);

        // add output listeners to executor
        // get the output from squishserver and squishrunner
        executor.addOutputListener( squishResultListener );

        // get result report from squishrunner
        executor.addReportListener(squishResultListener);



        // add squishserver listeners
        SquishServer.getInstance().addSquishServerListener(squishResultListener );

        // Register AUT
        if (regaut){
            // setAutomaticServer is called before addAUT, and again before removeAUT; a
            // registration error closes both logs and fails the task without running any suite.
            try {
                buildLogger.addBuildLogEntry(this.getClass().getName()+": Initializing Squish Server.");
                SquishServer.getInstance().setAutomaticServer();
                buildLogger.addBuildLogEntry(this.getClass().getName()+": Registering AUT.");
                SquishServer.getInstance().addAUT(SquishServer.getInstance().getServerLog(), autname, autpath);
            } catch (SquishServerException e){
                buildLogger.addErrorLogEntry(e.getMessage());
                e.printStackTrace();
                runnerLog.close();
                serverLog.close();
                return resultsBuilder.failed().build();
            }
        }

        // Run test suites
        Boolean rt = runTests();

        // UnRegister AUT
        if (regaut ) {
            // Unregistration runs whether or not the suites succeeded, and its errors are only
            // logged, so they do not change the task result.
            try {
                buildLogger.addBuildLogEntry(this.getClass().getName()+": Initializing Squish Server.");
                SquishServer.getInstance().setAutomaticServer();
                buildLogger.addBuildLogEntry(this.getClass().getName()+": Unregistering AUT.");
                SquishServer.getInstance().removeAUT(SquishServer.getInstance().getServerLog(), autname, autpath);
            } catch (SquishServerException e) {
                buildLogger.addErrorLogEntry(e.getMessage());
                e.printStackTrace();
            }
        }

        // Closed before the rt check so the files are released on both outcomes.
        runnerLog.close();
        serverLog.close();

        if (!rt) {
            buildLogger.addErrorLogEntry(this.getClass().getName()+": Failed to run tests.");
            return resultsBuilder.failed().build();
        }

        // cleanup squishResultsListener after test execution
        if ( squishResultListener != null )
        {
            // remove listeners from executor
            // remove listeners from squishserver even if executor or server is not running
            if (executor != null) executor.removeOutputListener(squishResultListener);
            SquishServer.getInstance().removeSquishServerListeners( squishResultListener );
        }

        // checkTestFailures sets the task state from the test results that runTestSuite collated.
        return resultsBuilder.checkTestFailures().build();
    }



}
