package com.cyvafen.squish.model.spy;

import com.cyvafen.squish.runner.ITestRunner;
import com.cyvafen.squish.util.Pair;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * A runner that inspects the objects of one application under test. Every request method only sends
 * a query and returns; its result arrives later through an ITestSpyEventListener callback, so
 * register the listener before sending the request.
 */
public interface IInspectRunner extends ITestRunner {

	/**
	 * Answers are delivered on another thread, so a listener added after a request may miss that
	 * request's answer.
	 */
	void addEventListener(ITestSpyEventListener listener);

	void removeEventListener(ITestSpyEventListener listener);

	/**
	 * These listeners only hear that the runner became ready or quit. Answers to requests go to
	 * the listeners added through addEventListener.
	 */
	void addSpyListener(ITestSpyListener listener);

	void removeSpyListener(ITestSpyListener listener);

	/**
	 * The id of the application this runner inspects.
	 */
	int getAutId();

	void listObjects() throws IOException;

	void listObjects(String obj) throws IOException;

	void listProps(String obj) throws IOException;

	void listProps(String obj, String prop) throws IOException;

	void listMethods(String obj) throws IOException;

	void grabWindow(String obj, String filename) throws IOException;

	void retrieve(String obj, Collection<String> props) throws IOException;

	/**
	 * The result arrives in convertedNameReceived.
	 */
	void convertName(String obj, int namingScheme) throws IOException;

	/**
	 * Requests the symbolic name for realName; the result arrives in symbolicNameReceived.
	 */
	void symbolicName(String realName) throws IOException;

	void pick() throws IOException;

	void pickStop() throws IOException;

	void retrieveTable(String obj, String filename) throws IOException;

	void saveObjectDump(String obj, String filename, String filterMarkup) throws IOException;

	void parent(String obj) throws IOException;

	void setInspecting(boolean inspecting) throws IOException;

	void getObjectsExistence(List<String> objectNames) throws IOException;

	void reloadObjectMap() throws IOException;

	int getNamingScheme();

	void highlightObject(String obj) throws IOException;

	void clearHighlightObject() throws IOException;

	void requestTitanData(String objectName, String tempFileName) throws IOException;

	/**
	 * The purpose for which an inspect session is opened.
	 */
	static enum SpyMode {
		Spy, ScreenshotVP, ObjectPropertiesVP, TableVP, SynchronizationPoint
	}

	/**
	 * One method of an object as the extended method list reports it.
	 */
	static final class MethodInfo {

		/**
		 * A type name with the flags the spy sends for it.
		 */
		public static final class TypeInfo {
			/**
			 * Both are kept as the strings the spy sends. Nothing here parses the flags.
			 */
			public final String typeName;
			public final String typeFlags;

			public TypeInfo(String typeName, String typeFlags) {
				this.typeName = typeName;
				this.typeFlags = typeFlags;
			}
		}

		public final String className;
		public final String methodName;
		/**
		 * This is a plain string as sent, not a boolean.
		 */
		public final String staticFlag;
		public final TypeInfo returnType;
		/** Each argument's type and name, in order. */
		public final List<Pair<TypeInfo, String>> arguments;

		public MethodInfo(String className, String methodName, String staticFlag, TypeInfo returnType,
				List<Pair<TypeInfo, String>> arguments) {
			this.className = className;
			this.methodName = methodName;
			this.staticFlag = staticFlag;
			this.returnType = returnType;
			// The list is stored as given, not copied, so later changes by the caller show through
			// this final field.
			this.arguments = arguments;
		}
	}
}
