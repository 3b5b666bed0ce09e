/*
 * Checks that two application objects built from identical arguments on the same stub runner
 * compare unequal. The stub implements IInspectRunner with empty method bodies and fixed return
 * values, so building objects on it sends no request and produces no event.
 */
package com.cyvafen.squish.model.spy.test;

import com.cyvafen.squish.model.spy.AutObject;
import com.cyvafen.squish.model.spy.IInspectRunner;
import com.cyvafen.squish.model.spy.ITestSpyEventListener;
import com.cyvafen.squish.model.spy.ITestSpyListener;
import com.cyvafen.squish.util.SystemProcess;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import junit.framework.TestCase;

public class SpyObjectTest extends TestCase {

	/**
	 * Every method does nothing; only getAutId returns a non-default value (1), while getProcess
	 * returns null and getNamingScheme returns 0.
	 */
	private IInspectRunner dummySpy = new IInspectRunner() {

		@Override
		public SystemProcess getProcess() {
			return null;
		}

		@Override
		public int getAutId() {
			return 1;
		}

		public void attachToProcess(SystemProcess process) {
		}

		@Override
		public void terminate() throws IOException {
		}

		// Sends nothing, so no symbolic name reply is ever produced for a lookup made through this
		// runner.
		@Override
		public void symbolicName(String realName) throws IOException {
		}

		@Override
		public void retrieve(String obj, Collection<String> props)
				throws IOException {
		}

		@Override
		public void setInspecting(boolean inspecting) throws IOException {
		}

		@Override
		public void removeSpyListener(ITestSpyListener listener) {
		}

		@Override
		public void removeEventListener(ITestSpyEventListener listener) {
		}

		@Override
		public void pickStop() throws IOException {
		}

		@Override
		public void pick() throws IOException {
		}

		@Override
		public void listProps(String obj, String prop) throws IOException {
		}

		@Override
		public void listProps(String obj) throws IOException {
		}

		@Override
		public void listObjects(String obj) throws IOException {
		}

		@Override
		public void listObjects() throws IOException {
		}

		@Override
		public void listMethods(String obj) throws IOException {
		}

		@Override
		public void grabWindow(String obj, String filename) throws IOException {
		}

		@Override
		public void getObjectsExistence(List<String> objectNames)
				throws IOException {
		}

		@Override
		public void convertName(String obj, int namingScheme) throws IOException {
		}

		@Override
		public void addSpyListener(ITestSpyListener listener) {
		}

		// Drops the listener, so nothing registered through this runner is ever called back.
		@Override
		public void addEventListener(ITestSpyEventListener listener) {

		}

		@Override
		public void retrieveTable(String obj, String filename) throws IOException {
		}

		@Override
		public void saveObjectDump(String objectName, String fileName,
				String filterMarkup) throws IOException {
		}

		@Override
		public void parent(String obj) throws IOException {
		}

		@Override
		public void reloadObjectMap() throws IOException {
		}

		@Override
		public int getNamingScheme() {
			return 0;
		}

		@Override
		public void highlightObject(String absname) throws IOException {
		}

		@Override
		public void clearHighlightObject() throws IOException {
		}

		@Override
		public void requestTitanData(String objectName, String tempFileName)
				throws IOException {
		}
	};

	/**
	 * Two AUT objects with the same name and attributes must not be equal
	 */
	public void testSameAttributesDifferentObjects() {

		// Both objects share the runner, name, type, null parent and children flag, so the
		// assertion shows that AutObject equality is not decided by these values alone.
		AutObject o1 = new AutObject(dummySpy,
				"{tagName='DIV' innerText='foo'}", "type", null, true);
		AutObject o2 = new AutObject(dummySpy,
				"{tagName='DIV' innerText='foo'}", "type", null, true);

		assertFalse(o1.equals(o2));
	}

}
