/*
 * Asserts with JUnit that two DOM elements match: same tag name, same attributes compared position
 * by position, the same number of child nodes, and for each child the same node type and
 * attributes. Element children are then checked by recursing into the same method, so a whole
 * subtree is compared and the first mismatch fails the test.
 */
package com.cyvafen.squish.test.util;

import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertTrue;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlUtils {
	
    /**
     * Fails with a JUnit assertion error on the first difference, so the caller only sees that one
     * mismatch.
     */
    public static void compareElements(Element expectedEl, Element actualEl) {
    	
    	//compare the names
        assertEquals(expectedEl.getTagName(), actualEl.getTagName());

        //compare the attributes
        if (actualEl.getAttributes() != null && expectedEl.getAttributes() != null) {
        	// Attributes are matched by index, not by name, so both maps must list them in the
        	// same order.
        	assertEquals(actualEl.getAttributes().getLength(), expectedEl.getAttributes().getLength());
            for (int j = 0; j < expectedEl.getAttributes().getLength(); j++) {
                assertEquals(actualEl.getAttributes().item(j).getNodeName(), expectedEl.getAttributes().item(j).getNodeName());
                assertEquals(actualEl.getAttributes().item(j).getNodeType(), expectedEl.getAttributes().item(j).getNodeType());
                assertEquals(actualEl.getAttributes().item(j).getNodeValue(), expectedEl.getAttributes().item(j).getNodeValue());
            }
        } else {
        	// If either attribute map is null, both must be, or the test fails.
        	assertTrue(actualEl.getAttributes() == null && expectedEl.getAttributes() == null);
        }
        
        //compare the children list
        StringBuilder msg = new StringBuilder();
        // Builds a message naming every child of both elements, such as "Expected nodes: [a,
        // #text, ], got [a, ]", to show when the child counts differ.
        msg.append("Expected nodes: [");
        for(Node c = expectedEl.getFirstChild(); c != null; c = c.getNextSibling()) {
        	msg.append(c.getNodeName()).append(", ");
        }
        msg.append("], got [");
        for(Node c = actualEl.getFirstChild(); c != null; c = c.getNextSibling()) {
        	msg.append(c.getNodeName()).append(", ");
        }
        msg.append("]");
        assertEquals(msg.toString(), expectedEl.getChildNodes().getLength(), actualEl.getChildNodes().getLength());
        
        //compare the children nodes
        for (int i = 0; i < expectedEl.getChildNodes().getLength(); i++) {
            Node expectedNode = expectedEl.getChildNodes().item(i);
            Node actualNode = actualEl.getChildNodes().item(i);
            // Children are paired by position, so the same node type is required at each index.
            assertEquals(expectedNode.getNodeType(), actualNode.getNodeType());
            if (actualNode.getAttributes() != null && expectedNode.getAttributes() != null) {
                assertEquals(actualNode.getAttributes().getLength(), expectedNode.getAttributes().getLength());
                for (int j = 0; j < expectedNode.getAttributes().getLength(); j++) {
                    assertEquals(actualNode.getAttributes().item(j).getNodeName(), expectedNode.getAttributes().item(j).getNodeName());
                    assertEquals(actualNode.getAttributes().item(j).getNodeType(), expectedNode.getAttributes().item(j).getNodeType());
                    assertEquals(actualNode.getAttributes().item(j).getNodeValue(), expectedNode.getAttributes().item(j).getNodeValue());
                }
            } else {
            	assertTrue(actualNode.getAttributes() == null && expectedNode.getAttributes() == null);
            }
            // The cast of actualNode holds because its node type was already asserted equal.
            if(expectedNode.getNodeType() == Node.ELEMENT_NODE) {
            	compareElements((Element)expectedNode, (Element)actualNode);
            }
        }
    }

}
