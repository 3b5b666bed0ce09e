/*
 * Provides an IRunnerManager that does nothing, for tests that need a manager object but no runner
 * behaviour. Void methods have empty bodies and never throw, even where a RunnerManagerException
 * is declared. Boolean queries return false, the count returns 0, and every method that returns an
 * object returns null. No state is kept, so the order of calls does not matter.
 */
package com.cyvafen.squish.runner.test;

import com.cyvafen.squish.RunnableExecutor;
import com.cyvafen.squish.model.scriptlanguages.IScriptLanguage;
import com.cyvafen.squish.model.spy.IInspectRunner;
import com.cyvafen.squish.report.IReportEventHandler;
import com.cyvafen.squish.runner.IRecordParameters;
import com.cyvafen.squish.runner.IRunnerManager;
import com.cyvafen.squish.runner.IRunnerManagerListener;
import com.cyvafen.squish.runner.IRunnerProcessListener;
import com.cyvafen.squish.runner.ITestDebugger;
import com.cyvafen.squish.runner.ITestRunParameters;
import com.cyvafen.squish.runner.RunnerConfig;
import com.cyvafen.squish.runner.RunnerManagerException;
import com.cyvafen.squish.runner.TestSuiteInformation;
import com.cyvafen.squish.util.ILogBuffer;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class FakeRunnerManager implements IRunnerManager {

    /**
     * Start requests are accepted silently and launch nothing.
     */
    @Override
    public void startApplication(TestSuiteInformation suiteInfo, String application, List<String> applicationArguments, boolean isAttachable,
            RunnerConfig runnerConfig) throws RunnerManagerException {
    }

    @Override
    public void startWebApplication(TestSuiteInformation suiteInfo, String url) throws RunnerManagerException {
    }

    @Override
    public void stopApplication() {
    }

    /**
     * Returning false makes callers see an idle manager.
     */
    @Override
    public boolean isTestCaseRunning() {
        return false;
    }

    @Override
    public void startVPCreation() throws RunnerManagerException {
    }

    @Override
    public void endVPCreation() {
    }

    @Override
    public boolean inVPCreation() {
        return false;
    }

    @Override
    public boolean isSpyRunning() {
        return false;
    }

    /**
     * Recording calls change nothing, so isRecording still reports false afterwards.
     */
    @Override
    public void startRecorder(IRecordParameters recordParameters, boolean isWeb) throws RunnerManagerException {
    }

    @Override
    public void endRecording() throws RunnerManagerException {
    }

    /**
     * Reports zero AUTs.
     */
    @Override
    public int getAutCount() {
        return 0;
    }

    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public boolean hasRecorder() {
        return false;
    }

    /**
     * Listeners are discarded, so no runner events are ever delivered to them.
     */
    @Override
    public void addRunnerEventListener(IRunnerManagerListener l) {
    }

    @Override
    public void removeRunnerEventListener(IRunnerManagerListener l) {
    }

    @Override
    public void addInspectRunnerProcessListener(IRunnerProcessListener<IInspectRunner> l) {
    }

    @Override
    public void removeInspectRunnerProcessListener(IRunnerProcessListener<IInspectRunner> l) {
    }

    /**
     * Callers must handle a null log.
     */
    @Override
    public ILogBuffer getRunnerLog() {
        return null;
    }

    @Override
    public void abortTestExecution() throws RunnerManagerException {
    }

    @Override
    public void resumeTestExecution(ITestDebugger.ResumeTestExecutionMode mode) throws RunnerManagerException {
    }

    @Override
    public void cancelRecording() throws RunnerManagerException {
    }

    /**
     * Reports that the sanity check did not pass.
     */
    public boolean checkSanity() {
        return false;
    }

    @Override
    public boolean isVPCreationAllowed() {
        return false;
    }

    @Override
    public void setServerLogLevel(Integer loglevel) {
    }

    @Override
    public void shutdown() {
    }

    /**
     * Returns null for any AUT id.
     */
    @Override
    public String getAutNameForAutId(int autId) {
        return null;
    }

    @Override
    public void setRunnableExecutor(RunnableExecutor re) {
    }

    /**
     * Returns null rather than an empty list.
     */
    @Override
    public List<IScriptLanguage> getSupportedLanguages() {
        return null;
    }

    @Override
    public void reloadObjectMap() {
    }

    @Override
    public void pauseRecording() throws RunnerManagerException {
    }

    @Override
    public void restartRecording() throws RunnerManagerException {
    }

    @Override
    public void startInspecting() {
    }

    @Override
    public void stopInspecting() {
    }

    /**
     * No test is run, and no debugger is returned.
     */
    @Override
    public ITestDebugger runTestCase(ITestRunParameters runParameters, List<IReportEventHandler> reportHandler, List<String> scriptArgs)
            throws IOException, ParserConfigurationException, SAXException, RunnerManagerException {
        return null;
    }

    @Override
    public void startStepRecording(IRecordParameters recordParams) {
    }

    /**
     * Reports no active debugger.
     */
    @Override
    public ITestDebugger getActiveDebugger() {
        return null;
    }
}
