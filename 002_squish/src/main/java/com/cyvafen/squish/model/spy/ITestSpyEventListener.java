/*
 * Declares one callback for each kind of answer an inspect runner sends back; several requests
 * have a separate success and failure callback, such as highlightObjectSucceeded and
 * highlightObjectFailed.
 */
package com.cyvafen.squish.model.spy;

import com.cyvafen.squish.internal.runner.InspectRunner;

import java.util.List;
import java.util.Map;

/**
 * Callbacks for the answers to IInspectRunner requests. They run on the runner's RunnableExecutor,
 * not on the thread that sent the request.
 */
public interface ITestSpyEventListener {

	void objectListReceived(String objectName, List<InspectRunner.ObjectData> objectList, IInspectRunner spy);

	void propertiesListReceived(String currentObjectName, String retrievedOmName,
			List<InspectRunner.PropertyData> propertyList, IInspectRunner spy);

	void methodsListReceived(String objectName, List<String> methodsList, IInspectRunner spy);

	void methodInfoListReceived(String objectName, List<IInspectRunner.MethodInfo> methodList, IInspectRunner spy);

	void retrieveListReceived(List<InspectRunner.PropertyAttributes> propertyAttributeList);

	void objectExistenceReceived(Map<String, Boolean> objects);

	void pixmapReceived();

	void grabWindowFailed(String objectName, String reason, IInspectRunner spy);

	void retrieveTableFailed(IInspectRunner spy, String errMsg);

	/**
	 * Only the converted name is passed, so a listener with several convertName requests open
	 * cannot match answers by argument.
	 */
	void convertedNameReceived(String convertedName);

	/**
	 * The real name comes with the answer, so it can be matched to the symbolicName request that
	 * asked for it.
	 */
	void symbolicNameReceived(String symbolicName, String realName);

	void picked(IInspectRunner spy, InspectRunner.ObjectData picked);

	/**
	 * Called on the requesting thread right before a grab command is sent.
	 */
	void aboutToGrabWindow();

	void retrieveTableReceived(String objectName, String fileName, IInspectRunner spy);

	void parentReceived(String objectName, InspectRunner.ObjectData parentData, IInspectRunner spy);

	void parentFailed(String reason);

	void highlightObjectSucceeded(IInspectRunner spy);

	void highlightObjectFailed(String reason, IInspectRunner spy);

	void dumpObjectSucceeded(String fileName);

	void dumpObjectFailed(String reason);

	void retrieveTitanDataFailed(String reason);

	void titanDataReceived(String objectName, String fileName, IInspectRunner spy);
}
