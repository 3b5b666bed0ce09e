/*
 * Gives an empty body to every callback of ITestSpyEventListener, so a listener can extend it and
 * override only the events it needs. The anonymous listener in ObjectMapUtils.getSymbolicName does
 * this and overrides only symbolicNameReceived to wake the thread waiting on its lock.
 */
package com.cyvafen.squish.model.spy;

import com.cyvafen.squish.internal.runner.InspectRunner;

import java.util.List;
import java.util.Map;

/**
 * Not abstract, so it can also be created directly as a listener that ignores every event.
 */
public class TestSpyEventAdapter implements ITestSpyEventListener {
    @Override
    public void methodsListReceived(String objectName, List<String> methodsList, IInspectRunner spy) {

    }
    
    @Override
    public void objectExistenceReceived(Map<String, Boolean> objects) {
        
    }
    
    @Override
    public void objectListReceived(String objectName,
            List<InspectRunner.ObjectData> objectList, IInspectRunner spy) {
        
    }
    
    @Override
    public void propertiesListReceived(String currentObjectName, String retrievedOmName,
            List<InspectRunner.PropertyData> propertyList, IInspectRunner spy) {
        
    }
    
    @Override
    public void retrieveListReceived(List<InspectRunner.PropertyAttributes> propertyAttributeList) {
        
    }
    
    @Override
    public void pixmapReceived() {
        
    }

	/**
	 * Failure callbacks are empty as well, so a subclass that overrides only a success event
	 * silently ignores the matching failure.
	 */
	@Override
	public void grabWindowFailed(String objectName, String reason,
			IInspectRunner spy) {
	}

	@Override
	public void retrieveTableFailed(IInspectRunner spy, String errMsg) {
	}
	
	@Override
	public void convertedNameReceived(String convertedName) {
		
	}

	/**
	 * Left empty here so that only listeners which override it, such as the one in
	 * getSymbolicName, react to a symbolic name reply.
	 */
	@Override
	public void symbolicNameReceived(String symbolicName, String realName) {

	}

	@Override
	public void picked(IInspectRunner spy, InspectRunner.ObjectData picked) {
		
	}

	@Override
	public void aboutToGrabWindow() {
		
	}

	@Override
	public void retrieveTableReceived(String objectName, String fileName,
			IInspectRunner spy) {
	}

	@Override
	public void parentFailed(String reason) {
		
	}

	@Override
	public void parentReceived(String objectName, InspectRunner.ObjectData parentData,
			IInspectRunner spy) {
	}

	@Override
	public void highlightObjectSucceeded(IInspectRunner spy) {
		
	}

	@Override
	public void highlightObjectFailed(String reason, IInspectRunner spy) {
		
	}

	@Override
	public void methodInfoListReceived(String objectName,
			List<IInspectRunner.MethodInfo> methodList, IInspectRunner spy) {
	}

	@Override
	public void dumpObjectSucceeded(String fileName) {
		
	}

	@Override
	public void dumpObjectFailed(String reason) {
		
	}

	@Override
	public void retrieveTitanDataFailed(String reason) {
	}

	@Override
	public void titanDataReceived(String objectName, String fileName,
			IInspectRunner spy) {
	}

}
