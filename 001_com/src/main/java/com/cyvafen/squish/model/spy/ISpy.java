/*
 * Requests that a spy connection accepts, on top of those of a test runner. Most requests return
 * nothing and may throw IOException. Their answers arrive later through registered
 * ITestSpyEventListener callbacks. SpyObject shows this: it calls retrieve and then waits for
 * retrieveListReceived. ITestSpyListener instances are told separately when a spy becomes ready or
 * quits.
 */
package com.cyvafen.squish.model.spy;

import com.cyvafen.squish.runner.ITestRunner;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public interface ISpy extends ITestRunner {

    /**
     * SpyObject adds a listener for a single reply and removes it in a finally block after the
     * reply arrives or the wait times out.
     */
    public void addEventListener(ITestSpyEventListener l);

    public void removeEventListener(ITestSpyEventListener l);

    public void addSpyListener(ITestSpyListener l);

    public void removeSpyListener(ITestSpyListener l);

    public void listObjects() throws IOException;
    public void listObjects(String parent) throws IOException;
    public void listProps(String obj) throws IOException;
    public void listProps(String obj, String parent) throws IOException;
    public void listMethods(String obj) throws IOException;
    public void grabWindow(String baseObj, String destinationPath) throws IOException;
    public void retrieve(String obj, Collection<String> props) throws IOException;
    public void convertName(String name, int nameingScheme) throws IOException;

    /**
     * Request a conversion for realName to a symbolic name.
     *
     * @param realName The real object name
     * @throws IOException
     */
    public void symbolicName(String realName) throws IOException;
    public void pick() throws IOException;
    public void pickStop() throws IOException;
    public void retrieveTable(String baseObject, String fileName) throws IOException;
    public void parent(String objName) throws IOException;
    public void terminate() throws IOException;
    public void getObjectsExistence(List<String> objects) throws IOException;
    public void reloadObjectMap() throws IOException;
    /**
     * Returns its value directly, unlike the request methods around it, which only send a request.
     */
    public int getNamingScheme();
    public void highlightObject(String obj) throws IOException;
    public void clearHighlightObject() throws IOException;

    static enum SpyMode {
        Spy, ScreenshotVP, ObjectPropertiesVP, TableVP, SynchronizationPoint
    }
}
