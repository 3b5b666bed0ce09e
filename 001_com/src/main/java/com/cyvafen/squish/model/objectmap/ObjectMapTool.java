/*
 * Converts object maps to and from XML and reads and writes .sqobj files by running an external
 * objectmaptool program. write turns the map into XML with generateXml, passes that XML as the
 * tool's standard input and runs it with "write" and the file name. read runs the tool with "read"
 * and parses its standard output with parseXml into a new map. ObjectMapXMLHandler builds entries
 * from objectname elements during SAX parsing. ObjectMapXMLWriter builds a DOM tree through a
 * stack of open elements and serializes it on flush.
 */
package com.cyvafen.squish.model.objectmap;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.internal.objectmap.RealName;
import com.cyvafen.squish.internal.objectmap.RealNameProperty;
import com.cyvafen.squish.tools.ToolsFactory;
import com.cyvafen.squish.util.ProcessToolRunner;
import com.cyvafen.squish.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ObjectMapTool {
	
	/**
	 * SAX handler which will populate an IObjectMap from
	 * an XML DocumentClass with the format:
	 * 
	 * <objectmap>
	 *  <objectname>
	 *   <symbolicname>myName</symbolicname>
	 *   <realname>myRealName</realname>
	 *  </objectname>
	 *  <objectname>
	 *   <symbolicname>myName</symbolicname>
	 *   <realname multiProp="true">
	 *    <property name="prop1" comparisonType="Equals">aRealNameProp<property>
	 *    <property name="prop2" comparisonType="Wildcard">aRealNameProp2<property>
	 *    <property name="prop3" comparisonType="RegEx">aRealNameProp2<property>
	 *   </realname>
	 *  </objectname>
	 * </objectmap>
	 * 
	 *
	 */
	private static class ObjectMapXMLHandler extends DefaultHandler {		
		/**
		 * Receives the parsed entries, keyed by symbolic name; the constructor replaces this
		 * default TreeMap with the caller's map, and a repeated symbolic name overwrites the
		 * earlier entry.
		 */
		Map<String, IRealName>   objectmap        = new TreeMap<String, IRealName>();
		String                   symbolicName     = null;
		IRealName     realName         = null;
		boolean                  readingSymbolicName = false;
		boolean                  readingRealName = false;
		boolean                  readingProperty = false;
		boolean					 isMultiProp     = false;
		/**
		 * Property being read; non-null only between a property start tag and its end tag.
		 */
		RealNameProperty currentProperty = null;
		/**
		 * Properties collected for the current multi-property realname; null outside one.
		 */
		List<RealNameProperty>   props = null;
		/**
		 * Holds the character data seen since the most recent start tag.
		 */
		StringBuffer             buffer;
		
		public ObjectMapXMLHandler(Map<String, IRealName> map) {
			this.objectmap = map;
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {

			// A fresh buffer at every start tag means only text after the innermost opening tag is
			// kept, so whitespace before child elements never ends up in a value.
			buffer = new StringBuffer();
			
			// Clearing both names starts a new entry and lets endElement detect an objectname that
			// lacks either child.
			if (name.equals("objectname")) {
				symbolicName = null;
				realName = null;
			} else if (name.equals("symbolicname")) {
				readingSymbolicName = true;
			} else if (name.equals("realname")) {
				readingRealName = true;
				
				// The attribute is optional, and only the exact value "true" turns on
				// multi-property mode; "TRUE" or a missing attribute give a single-string real
				// name unless property children follow.
				if (attributes.getValue("multiProp") != null) {
					isMultiProp = attributes.getValue("multiProp").equals("true");
				} else {
					isMultiProp = false;
				}
				
				if (isMultiProp) {
					props = new LinkedList<RealNameProperty>();
				}
			} else if (name.equals("property")) {
				// Multi Property, we need to read all "property" elements
				currentProperty = new RealNameProperty();
				currentProperty.setName(attributes.getValue("name"));
				// A missing comparisonType makes valueOf throw NullPointerException, and an
				// unknown or differently cased one (e.g. "equals") throws
				// IllegalArgumentException; both abort the whole parse as SAXException.
				try {
					currentProperty.setComparisonType(IRealNameProperty.ComparisonType
						.valueOf(attributes.getValue("comparisonType")));
				} catch (IllegalArgumentException iae) {
					throw new SAXException(Messages.getString("ObjectMapFile.errorParsingObjectMapFile"), iae);
				} catch (NullPointerException npe) {
					throw new SAXException(Messages.getString("ObjectMapFile.errorParsingObjectMapFile"), npe);
				}
				readingProperty = true;
			}	
		}
						
		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			
			if (name.equals("symbolicname") && readingSymbolicName) {
				// The text is kept untrimmed, e.g. "<symbolicname> a </symbolicname>" gives " a ".
				symbolicName = buffer.toString();
				buffer = new StringBuffer();
			}
			
			// Each finished property takes the buffered text as its value and is appended in
			// document order. If the enclosing realname was not marked multiProp="true", the first
			// property creates the list and switches to multi-property mode with a logged warning,
			// so such files still load.
			if (name.equals("property") && readingProperty) {
				currentProperty.setValue(buffer.toString());
				if (props == null) {
					Logging.log().warning("realName with no multiProp attribute, symbolic name:"+symbolicName+
							" -- Falling back to expecting a Multi Property name now"
					);
					props = new LinkedList<RealNameProperty>();
					isMultiProp = true;
				}
				props.add(currentProperty);
				readingProperty = false;
				currentProperty = null;
				buffer = new StringBuffer();
			}
			
			if (name.equals("objectname")) {
				
				// An objectname missing its symbolicname or realname child stops the parse with
				// SAXException.
				if (symbolicName == null || realName == null) {
					throw new SAXException("Could not parse objects map file:" +
								name+"--"+"--"+realName);
				}
				
				// A single-string real name that Utils.isEmpty reports as empty is dropped without
				// error; multi-property real names are always stored.
				if (realName.isMultiProperty() || !Utils.isEmpty(realName.getRealName())) {
					objectmap.put(symbolicName, realName);
				}
				
			} else if (name.equals("realname")) {
				readingRealName = false;
				
				// Multi-property data builds the real name from the collected list, and props is
				// reset so the next entry starts fresh; otherwise the buffered element text is the
				// whole real name string.
				if (props != null && isMultiProp) {
					realName = new RealName(props);
					props = null;
				} else {
					realName = new RealName(buffer.toString());
				}
				buffer = new StringBuffer();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// SAX may deliver one element's text in several chunks, so chunks are appended rather
			// than assigned.
			buffer.append(new String(ch, start, length));
		}

		public Map<String, IRealName> getObjectMap() {
			return objectmap;
		}
	}
	
	/**
	 * Stream-style writer over a DOM: each start tag pushes a detached element, and the matching
	 * end tag pops it and attaches it to the new top of the stack, or to the document once the
	 * stack is empty. writeStartDocument must be called first because the other methods use the
	 * document it creates, and calls must nest properly.
	 */
	private static class ObjectMapXMLWriter {
		StringWriter     sw;
		Document         xml;
		Stack<Element>   currentElementStack = new Stack<Element>();
		
		public ObjectMapXMLWriter(StringWriter sw) {
			this.sw = sw;
		}

		public void writeStartDocument() 
			throws ParserConfigurationException {
			xml = DocumentBuilderFactory.
				newInstance().
					newDocumentBuilder().newDocument();
		}

		public void writeStartElement(String el) {			
			currentElementStack.push(xml.createElement(el));
		}

		public void writeCharacters(String ch) {
			// Text and attributes go to the innermost element that is still open; with no open
			// element, peek throws EmptyStackException.
			final Element tmp = currentElementStack.peek();
			Text txtnode = xml.createTextNode(ch);
			tmp.appendChild(txtnode);
		}

		public void writeEndElement() {
			final Element tmp = currentElementStack.pop();
			
			if (currentElementStack.size() > 0) {
				currentElementStack.peek().appendChild(tmp);
			} else {
				xml.appendChild(tmp);
			}
		}

		public void writeAttribute(String att, String val) {
			currentElementStack.peek().setAttribute(att, val);
		}

		public void writeEndDocument() {
		}

		public void flush() 
			throws TransformerConfigurationException, TransformerException, TransformerFactoryConfigurationError {
			// Serializes the DOM into the StringWriter with a default Transformer; a root element
			// that was never closed is not attached, so it is not written.
			TransformerFactory.
				newInstance().
					newTransformer().transform(
						new DOMSource(xml), new StreamResult(sw));
		}
	}

	private static String getObjectMapToolExecutable() {
		// Builds the Squish directory path followed by bin/objectmaptool, using the platform
		// separator and adding no file extension.
		return ToolsFactory.getSquishDirectory() + File.separator + "bin" +
			File.separator + "objectmaptool";
	}
	
	/**
	 * Writes the given objectmap to a .sqobj file of the given name.
	 * 
	 * @param objectMap the objectmap to be written
	 * @param fileName the file name of the .sqobj file to be created
	 * @throws IOException if there is an problem finding the objectmap tool,
	 *                     creating the new file or writing to the .sqobj file
	 */
	public static void write(IObjectMap objectMap, String fileName) throws IOException {
		String objectmapxml = null;
		try {
			// Any of the four XML-generation failures is wrapped in one IOException whose message
			// carries the target file name.
			objectmapxml = generateXml(objectMap);
		} catch (TransformerConfigurationException e) {
			throw Utils.IOExceptionWithCause(
				String.format(Messages.getString("ObjectMapFile.errorGenerateXMLFromObjectMap"),
					fileName), e);
		} catch (ParserConfigurationException e) {
			throw Utils.IOExceptionWithCause(
				String.format(Messages.getString("ObjectMapFile.errorGenerateXMLFromObjectMap"),
					fileName), e);
		} catch (TransformerException e) {
			throw Utils.IOExceptionWithCause(
				String.format(Messages.getString("ObjectMapFile.errorGenerateXMLFromObjectMap"),
					fileName), e);
		} catch (TransformerFactoryConfigurationError e) {
			throw Utils.IOExceptionWithCause(
				String.format(Messages.getString("ObjectMapFile.errorGenerateXMLFromObjectMap"),
					fileName), e);
		}

		// Standard input and arguments are set through separate getObjectMapTool() calls before
		// execute, so they only take effect together if each call returns the same runner.
		ToolsFactory.getObjectMapTool().setStdin(objectmapxml);
		
		List<String> args = new Vector<String>();
		args.add(getObjectMapToolExecutable());
		args.add("write");
		args.add(fileName);
		ToolsFactory.getObjectMapTool().setArguments(args);
		try {
			int rval = ToolsFactory.getObjectMapTool().execute();
			// A nonzero exit status turns the tool's stderr text into the IOException message.
			if (rval != 0) {
				throw new IOException(String.format(Messages.getString("ObjectMapFile.errorReadObjectMapData"),
											ToolsFactory.getObjectMapTool().getStderr()));
			}
		} catch (InterruptedException ie) {
			throw Utils.IOExceptionWithCause(Messages.getString("ObjectMapFile.errorReadingObjectMapFile"), ie);
		} catch (ProcessToolRunner.NonExecutableApplicationException ne) {
			throw Utils.IOExceptionWithCause(Messages.getString("ObjectMapFile.errorReadingObjectMapFile"), ne);
		}
	}
	
	/**
	 * Reads the data in the given name.sqobj file into an objectmap.
	 *
	 * @param fileName the file name of the .sqobj file to be read
	 * @return an objectmap containing the data from the given .sqobj file
	 * @throws IOException if there is an problem finding the objectmap tool,
	 *                     locating the specified file or reading the .sqobj file
	 */
	public static IObjectMap read(String fileName) throws IOException {
		IObjectMap objectmap = null;
		List<String> args = new Vector<String>();
		args.add(getObjectMapToolExecutable());
		args.add("read");
		args.add(fileName);
		ToolsFactory.getObjectMapTool().setArguments(args);
		try {
			int rval = ToolsFactory.getObjectMapTool().execute();
			// The tool's stdout is parsed only after it exits with status 0.
			if (rval != 0) {
				throw new IOException(String.format(Messages.getString("ObjectMapFile.errorReadObjectMapData"),
											ToolsFactory.getObjectMapTool().getStderr()));
			}
			objectmap = ObjectMapFactory.createMap();
			// The parsed entries are copied one by one through put into a map from the factory;
			// parseXml's TreeMap supplies them in sorted symbolic-name order.
			for (Map.Entry<String, IRealName> entry : ObjectMapTool.parseXml(ToolsFactory.getObjectMapTool().getStdout()).entrySet()) {
				objectmap.put(entry.getKey(), entry.getValue());
			}
			return objectmap;
		} catch (ParserConfigurationException e) {
			throw Utils.IOExceptionWithCause(String.format("Unable to parse ObjectMap XML for %s", fileName), e);
		} catch (SAXException e) {
			throw Utils.IOExceptionWithCause(String.format("Unable to parse ObjectMap XML for %s", fileName), e);
		} catch (InterruptedException e) {
			throw Utils.IOExceptionWithCause(String.format("Unable to run objectmaptool for %s", fileName), e);
		} catch (ProcessToolRunner.NonExecutableApplicationException e) {
			throw Utils.IOExceptionWithCause(String.format("Unable to run objectmaptool for %s", fileName), e);
		}
	}
	
	/**
	 * Reads objectmap information from the given xml
	 * 
	 * @param objectmapxml - a string containing the objectmap xml data
	 * @throws IOException if an I/O error occurs reading from the stream or 
	 *                     the xml data is invalid.
	 * @throws ParserConfigurationException - failure to
	 *                    parse objectmapxml string
	 * @throws SAXException if parsing error occurs
	 */
	public static Map<String, IRealName> parseXml(String objectmapxml) throws IOException, SAXException, ParserConfigurationException {
		Map<String, IRealName> objectmap = new TreeMap<String, IRealName>();
		ObjectMapXMLHandler omhandler = null;
		// Input that Utils.isEmpty reports as empty returns an empty HashMap without parsing;
		// otherwise the handler fills a TreeMap, so the result is sorted by symbolic name.
		if (!Utils.isEmpty(objectmapxml)) {
			omhandler = new ObjectMapXMLHandler(objectmap);
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// do not resolve external entities
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = parserFactory.newSAXParser();
			// The string is passed to the parser as UTF-8 bytes, and the handler fills objectmap
			// through its callbacks before parse returns.
			saxParser.parse(new ByteArrayInputStream(objectmapxml.getBytes("UTF-8")), omhandler);
			return omhandler.getObjectMap();
		}
		return new HashMap<String, IRealName>();
	}

	public static String generateXml(IObjectMap objectmap)
	throws ParserConfigurationException, TransformerConfigurationException, TransformerException, TransformerFactoryConfigurationError {
		
		StringWriter sw = new StringWriter();
		ObjectMapXMLWriter writer = new ObjectMapXMLWriter(sw);
		
		writer.writeStartDocument();
		writer.writeStartElement("objectmap");
		
		// Writes the layout that ObjectMapXMLHandler reads back: one objectname per symbolic name,
		// each holding a symbolicname and a realname.
		for (String symbolicName : objectmap) {
			final IRealName rn = objectmap.get(symbolicName);
			
			writer.writeStartElement("objectname");
			writer.writeStartElement("symbolicname");
			writer.writeCharacters(symbolicName);
			writer.writeEndElement();
			writer.writeStartElement("realname");
			// multiProp is written on every realname as "true" or "false", so XML made here never
			// needs the handler's missing-attribute fallback.
			writer.writeAttribute("multiProp", ((rn.isMultiProperty()) ? "true" : "false"));
			
			if (rn.isMultiProperty()) {
				// Each property becomes an element with name and comparisonType attributes (e.g.
				// "Wildcard", the enum constant's name) and its value as text.
				for (IRealNameProperty p : rn) {
					writer.writeStartElement("property");
					writer.writeAttribute("name", p.getName());
					writer.writeAttribute("comparisonType", p.getComparisonType().toString());
					writer.writeCharacters(p.getValue());
					writer.writeEndElement();
				}
			} else {
				writer.writeCharacters(rn.getRealName());
			}
			
			// Closing realname and then objectname attaches each to its parent.
			writer.writeEndElement();
			writer.writeEndElement();
		}
		// Closing objectmap empties the stack, which attaches the root to the document before
		// flush serializes it.
		writer.writeEndElement();
		writer.writeEndDocument();
		writer.flush();
		return sw.toString();
	}	
}
