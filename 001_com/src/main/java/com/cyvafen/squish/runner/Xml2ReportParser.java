/*
 * Turns the SAX events of a 2.x test report into calls on the registered
 * ITestRunnerResponseHandler objects: report start and end, test start and end, verification start
 * and end, results and messages. A stack of Context values follows the element nesting. Each start
 * tag is checked against the top of that stack, and an element in the wrong place is logged and
 * skipped. Attributes and text of the open result or message are held in fields until the end tag,
 * when the collected description messages are passed on together. Elements of unknown name inside
 * a description are passed to the IResultHandler registered for its type. When the XML breaks off,
 * fatalError closes every open context and records the closing tags in fixupXml.
 */
package com.cyvafen.squish.runner;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.internal.runner.testresult.tablediff.TableDiffResultHandler;
import com.cyvafen.squish.runner.testresult.IResultHandler;
import com.cyvafen.squish.util.DateUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles XML files that attempt to adhere to the 2.x report format.
 */
public class Xml2ReportParser extends DefaultHandler implements FixingXmlParser {
    /**
     * Reset to empty at every start tag and grown by characters(), so at an end tag it holds only
     * the text read since the most recent start tag.
     */
    private String buffer; // Data for the text node element currently read
    /**
     * Receivers of every event; when it is empty all SAX callbacks return at once, so parsing does
     * nothing.
     */
    private List<ITestRunnerResponseHandler> handlers = new Vector<ITestRunnerResponseHandler>();
    /**
     * Maps a description's type attribute to the handler that builds a structured message from its
     * child elements; used only for reports of minor version 2 or higher.
     */
    private Map<String, IResultHandler> descriptionTypeHandlers = new HashMap<String, IResultHandler>();
    /**
     * Names of the open test elements, innermost on top; tests may nest, and peek() gives the name
     * used in every event.
     */
    private java.util.Stack<String> currentTestName = new java.util.Stack<String>();

    private Date currentMessageTime;
    private String currentMessageType;
    private String currentMessageFileName = "";
    /**
     * -1 stands for a message without a usable line attribute.
     */
    private int currentMessageLineNumber = -1;

    /**
     * Static, so all instances share one map; each constructor puts the same six entries again.
     */
    private static Map<String, ITestRunnerResponseHandler.TestResultType> resultStrings = new HashMap<String, ITestRunnerResponseHandler.TestResultType>();
    private ITestRunnerResponseHandler.TestResultType currentResultType;
    private Date currentResultTime;
    private List<TestResultMessage> currentResultMessages = new LinkedList<TestResultMessage>();
    private String currentDescriptionType;

    // The minor version of the Squish report we're parsing (e.g. 1 for 2.1.x).
    // This is used to deal with differences between versions. Can be -1 if
    // we haven't parsed the version attribute.
    private int reportMinorVersion = -1;

    // Whether the current test had prolog and epilog sections. Missing
    // sections are emulated in fatalError().
    private boolean currentTestSeenProlog = false;
    /**
     * Starts as true and is only cleared by a test start tag, so an emulated epilog is never
     * produced before any test has been opened.
     */
    private boolean currentTestSeenEpilog = true;

    /**
     * Closing tags appended by fatalError(), innermost context first; read through getFixupXml().
     */
    private StringBuffer fixupXml = new StringBuffer();

    public Xml2ReportParser() {
        // XML result to internal translation
        resultStrings.put("pass", ITestRunnerResponseHandler.TestResultType.Pass);
        resultStrings.put("fail", ITestRunnerResponseHandler.TestResultType.Failure);
        resultStrings.put("xpass", ITestRunnerResponseHandler.TestResultType.UnexpectedPass);
        resultStrings.put("xfail", ITestRunnerResponseHandler.TestResultType.ExpectedFailure);
        resultStrings.put("error", ITestRunnerResponseHandler.TestResultType.Error);
        resultStrings.put("fatal", ITestRunnerResponseHandler.TestResultType.Fatal);
        // Descriptions with type "tablediff" are built by this handler into a
        // ComplexTestResultMessage instead of plain text.
        registerDescriptionType("tablediff", new TableDiffResultHandler());
    }

    /**
     * Add an object that will be notified of events encountered. A handler will
     * only be added if it's not <code>null</code>.
     */
    public void addResponseHandler(ITestRunnerResponseHandler handler) {
        // A null handler is dropped silently.
        if (handler != null)
            handlers.add(handler);
    }

    /**
     * Returns the list of response handlers.
     */
    public List<ITestRunnerResponseHandler> responseHandlers() {
        // Returns a copy, so callers that add to or remove from the list leave the registered
        // handlers unchanged.
        return new ArrayList<ITestRunnerResponseHandler>(handlers);
    }

    /**
     * stops handling a specific response handler does nothing if the given
     * response handler is not currently handed
     */
    public void removeResponseHandler(ITestRunnerResponseHandler handler) {
        handlers.remove(handler);
    }

    private void registerDescriptionType(String type, IResultHandler handler) {
        descriptionTypeHandlers.put(type, handler);
    }

    /**
     * One value for each element kind that changes nesting; prolog and epilog push nothing.
     */
    private enum Context {
        Global, Report, Test, Verification, Result, Message, Description
    };

    /**
     * Global sits at the bottom after startDocument(), so peek() in startElement has an element to
     * read for the document element.
     */
    private Stack<Context> contextStack = new Stack<Context>();

    @Override
    public void startDocument() {
        // Global is pushed only when handlers exist, and the other callbacks also return early
        // without handlers, so the stack stays empty.
        if (handlers.isEmpty())
            return;
        contextStack.push(Context.Global);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (handlers.isEmpty())
            return;

        try {

            // Text belonging to a parent element is dropped here, so a parent's own text is not
            // kept once a child starts.
            buffer = "";

            if (qName.equals("SquishReport")) {
                if (contextStack.peek() != Context.Global)
                    throw new ParseException(Messages.getString("Xml2ReportParser.wrongDocumentElement"), 0);

                // The version attribute decides which elements are allowed later, so it must be
                // read before anything else.
                String reportVersion = attributes.getValue("version");
                if (reportVersion == null)
                    throw new ParseException(Messages.getString("Xml2ReportParser.missingVersion"), 0);

                if (reportVersion.indexOf('.') == -1)
                    throw new ParseException(
                            String.format(Messages.getString("Xml2ReportParser.invalidReportVersion"), reportVersion),
                            0);

                // Takes everything after the first dot, e.g. "2.1" gives minor 1 and "2.0" gives
                // 0.
                reportMinorVersion = Integer.valueOf(reportVersion.substring(reportVersion.indexOf('.') + 1));

                // For "2.1" this gives 2; any other major version is refused.
                int majorV = Integer.valueOf(reportVersion.substring(0, reportVersion.indexOf('.')));
                if (majorV != 2)
                    throw new ParseException(
                            String.format(Messages.getString("Xml2ReportParser.invalidReportVersion"), reportVersion),
                            0);

                contextStack.push(Context.Report);
                for (ITestRunnerResponseHandler handler : handlers)
                    handler.handleReportStart(majorV, reportMinorVersion);
                return;
            }

            if (qName.equals("test")) {
                // A test is allowed directly in the report or inside another test.
                if (!contextStack.peek().equals(Context.Report) && !contextStack.peek().equals(Context.Test)) {
                    throw new ParseException(Messages.getString("Xml2ReportParser.wrongNestingOfTestElement"), 0);
                }
                if (attributes.getValue("name") == null) {
                    throw new ParseException(Messages.getString("Xml2ReportParser.missingTestNameError"), 0);
                }
                currentTestName.push(attributes.getValue("name"));
                // Cleared for every new test so fatalError() can tell whether the innermost open
                // test still needs a prolog or epilog emulated.
                currentTestSeenProlog = false;
                currentTestSeenEpilog = false;

                contextStack.push(Context.Test);
                return;
            }

            if (qName.equals("prolog")) {
                currentTestSeenProlog = true;
                if (!contextStack.peek().equals(Context.Test)) {
                    throw new ParseException(Messages.getString("Xml2ReportParser.prologNotInTestElement"), 0);
                }

                String timeString = attributes.getValue("time");
                if (timeString == null) {
                    throw new ParseException(Messages.getString("Xml2ReportParser.prologWithoutTimeError"), 0);
                }

                for (ITestRunnerResponseHandler handler : handlers)
                    handler.handleTestStart(currentTestName.peek(), parseDate(timeString));
                return;
            }

            if (qName.equals("epilog")) {
                currentTestSeenEpilog = true;
                if (!contextStack.peek().equals(Context.Test)) {
                    throw new ParseException(Messages.getString("Xml2ReportParser.epilogNotInTestElement"), 0);
                }

                String timeString = attributes.getValue("time");
                if (timeString == null) {
                    throw new ParseException(Messages.getString("Xml2ReportParser.epilogWithoutTimeError"), 0);
                }

                for (ITestRunnerResponseHandler handler : handlers)
                    handler.handleTestEnd(currentTestName.peek(), parseDate(timeString));
                return;
            }

            if (qName.equals("verification")) {
                if (!contextStack.peek().equals(Context.Test)) {
                    throw new ParseException(
                            Messages.getString("Xml2ReportParser.verificationElementOutsideOfTestElement"), 0);
                }

                String vpName = attributes.getValue("name");
                String fileName = attributes.getValue("file");
                String lineNo = attributes.getValue("line");
                String type = attributes.getValue("type");

                // A missing line attribute is passed on as -1.
                for (ITestRunnerResponseHandler handler : handlers)
                    handler.handleVerificationStart(currentTestName.peek(), vpName, fileName,
                            lineNo != null ? Integer.parseInt(lineNo) : -1, type);

                contextStack.push(Context.Verification);
                return;
            }

            if (qName.equals("result")) {
                if (!contextStack.peek().equals(Context.Verification)) {
                    throw new ParseException(Messages.getString("Xml2ReportParser.resultOutsideVerificationElement"),
                            0);
                }

                String typeStr = attributes.getValue("type");
                if (typeStr == null) {
                    throw new ParseException(Messages.getString("Xml2ReportParser.missingTypeAttributeInResultElement"),
                            0);
                }
                // Lowercased with a fixed English locale so that e.g. "PASS" or "XFail" match the
                // map keys whatever the default locale is.
                typeStr = typeStr.toLowerCase(Locale.ENGLISH);

                String timeString = attributes.getValue("time");
                if (timeString == null) {
                    throw new ParseException(Messages.getString("Xml2ReportParser.epilogWithoutTimeError"), 0);
                }

                if (!resultStrings.containsKey(typeStr)) {
                    throw new ParseException(
                            String.format(Messages.getString("Xml2ReportParser.unknownResultType"), typeStr), 0);
                }
                // Type, time and messages are kept until the end tag, where they are reported
                // together.
                currentResultType = resultStrings.get(typeStr);
                currentResultTime = parseDate(timeString);
                // The message list is shared by result and message elements; descriptions inside
                // them append to it.
                currentResultMessages.clear();
                contextStack.push(Context.Result);
                return;
            }

            if (qName.equals("message")) {
                if (!contextStack.peek().equals(Context.Test)) {
                    throw new ParseException(Messages.getString("Xml2ReportParser.messageOutsideTestElement"), 0);
                }

                String timeString = attributes.getValue("time");

                if (timeString == null) {
                    throw new ParseException(Messages.getString("Xml2ReportParser.messageWithoutTimeError"), 0);
                }

                // Type and file may be null when the attributes are absent; they are passed on as
                // they are.
                currentMessageType = attributes.getValue("type");
                currentMessageFileName = attributes.getValue("file");

                try {
                    // Integer.valueOf throws NumberFormatException both for a non-numeric and for
                    // a missing attribute, so either case gives -1.
                    currentMessageLineNumber = Integer.valueOf(attributes.getValue("line"));
                } catch (NumberFormatException e) {
                    currentMessageLineNumber = -1;
                }

                currentMessageTime = parseDate(timeString);
                // Cleared so that descriptions inside this message, or in 2.0 its own text, form
                // its message list.
                currentResultMessages.clear();
                contextStack.push(Context.Message);

                return;
            }

            if (qName.equals("description")) {
                // In 2.0 reports a description may appear only in a verification or a result;
                // later minor versions also allow it in a message.
                if (reportMinorVersion == 0) {
                    if (!contextStack.peek().equals(Context.Verification) && !contextStack.peek().equals(Context.Result))
                        throw new ParseException(
                                Messages.getString("Xml2ReportParser.descriptionOutsideVerificationOrResult"), 0);
                } else {
                    if (!contextStack.peek().equals(Context.Verification)
                            && !contextStack.peek().equals(Context.Result)
                            && !contextStack.peek().equals(Context.Message))
                        throw new ParseException(
                                Messages.getString("Xml2ReportParser.descriptionOutsideVerificationOrResult"), 0);
                }

                currentDescriptionType = attributes.getValue("type");
                contextStack.push(Context.Description);
                return;
            }

            // In 2.0 and 2.1 reports any other element name is an error; from 2.2 on it is
            // accepted silently outside descriptions.
            if (reportMinorVersion < 2) {
                throw new ParseException(String.format(Messages.getString("Xml2ReportParser.unknownElement"), qName),
                        0);
            }

            // unknown elements are only handled inside description elements,
            // by the handler registered for the description type
            if (!contextStack.peek().equals(Context.Description))
                return;

            // A description type without a registered handler has its unknown children ignored;
            // only its text is gathered by characters().
            if (!descriptionTypeHandlers.containsKey(currentDescriptionType))
                return;

            IResultHandler handler = descriptionTypeHandlers.get(currentDescriptionType);
            handler.startElement(uri, localName, qName, attributes);
            return;

        } catch (ParseException e) {
            // Any structural error only logs a warning and skips the element; parsing goes on and
            // no context is pushed for it.
            Logging.log().warning(e.getMessage());
            return;
        }

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (handlers.isEmpty())
            return;

        if (qName.equals("SquishReport")) {
            contextStack.pop();
            for (ITestRunnerResponseHandler handler : handlers)
                handler.handleReportEnd();
            return;
        }

        // Pops the test's context and name; the test end itself was reported at the epilog.
        if (qName.equals("test")) {
            contextStack.pop();
            currentTestName.pop();
            return;
        }

        // These pushed no context, and their events were sent at the start tag.
        if (qName.equals("prolog") || qName.equals("epilog"))
            // ignored;
            return;

        if (qName.equals("verification")) {
            contextStack.pop();

            for (ITestRunnerResponseHandler handler : handlers)
                handler.handleVerificationEnd(currentTestName.peek());
            return;
        }

        if (qName.equals("result")) {
            // A result whose start tag was refused pushed no Result context, so its end tag is
            // ignored here.
            if (contextStack.peek() != Context.Result)
                return;
            for (ITestRunnerResponseHandler handler : handlers)
                handler.handleResult(currentTestName.peek(), currentResultType, currentResultTime,
                        currentResultMessages.toArray(new TestResultMessage[0]));

            contextStack.pop();
            return;
        }

        if (qName.equals("message")) {

            // For 2.0 the element text read into buffer is the message itself; later versions
            // carry the text in description children.
            if (reportMinorVersion == 0) {
                // In the 2.0.x report format the message text is the content
                // of the message element itself; it is added without a type.
                TestResultMessage msg = new TestResultMessage(null, buffer);
                currentResultMessages.add(msg);
            }

            // Sends the collected messages together with the attributes stored at the start tag.
            for (ITestRunnerResponseHandler handler : handlers)
                handler.handleMessage(currentTestName.peek(), currentMessageType,
                        currentResultMessages.toArray(new TestResultMessage[0]), currentMessageTime,
                        currentMessageFileName, currentMessageLineNumber);

            contextStack.pop();
            return;
        }

        if (qName.equals("description")) {
            // Popped first so that peek() below sees the parent, which decides whether the text
            // belongs to a result or message.
            contextStack.pop();

            // With a registered type handler the message is built from the child elements the
            // handler has seen, with empty text.
            if (reportMinorVersion >= 2 && descriptionTypeHandlers.containsKey(currentDescriptionType)) {
                IResultHandler handler = descriptionTypeHandlers.get(currentDescriptionType);
                TestResultMessage msg = new ComplexTestResultMessage(currentDescriptionType, "", handler.getMessage());
                currentResultMessages.add(msg);
            } else if (contextStack.peek() == Context.Result || contextStack.peek() == Context.Message) {
                TestResultMessage msg = new TestResultMessage(currentDescriptionType, buffer);
                currentResultMessages.add(msg);
            }

            // Type cleared and every type handler reset so that the next description starts with
            // no leftover state.
            currentDescriptionType = null;
            for (IResultHandler handler : descriptionTypeHandlers.values())
                handler.reset();
            return;
        }

        // For 2.0 and 2.1 unknown elements were refused at the start tag, so their end tags are
        // ignored too.
        if (reportMinorVersion < 2)
            // still in unknown XML tag. Simply ignore this.
            return;

        // With no description open, currentDescriptionType is null and normally has no handler, so
        // unknown end tags outside descriptions stop here.
        if (!descriptionTypeHandlers.containsKey(currentDescriptionType))
            // we lack a handler for the current element. Ignore it in upper layers.
            return;

        IResultHandler handler = descriptionTypeHandlers.get(currentDescriptionType);
        handler.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int len) throws SAXException {
        if (handlers.isEmpty())
            return;

        // Text inside a description with a registered handler goes to that handler and is not
        // added to buffer.
        if (reportMinorVersion >= 2 && contextStack.peek().equals(Context.Description)
                && descriptionTypeHandlers.containsKey(currentDescriptionType)) {
            IResultHandler handler = descriptionTypeHandlers.get(currentDescriptionType);
            handler.characters(ch, start, len);
            return;
        }

        // SAX may split one text node over several calls, so pieces are appended rather than
        // assigned.
        buffer += new String(ch, start, len);
    }

    /**
     * Also called on attribute values of every timed element; a parse failure is thrown as
     * ParseException, so in startElement it ends as a logged warning.
     */
    public static Date parseDate(String timeString) throws java.text.ParseException {
        String time = timeString;

        // Replace a 'Z' timezone designator following the first 'T' with
        // '+00:00' before converting the string.
        int timezoneidx = timeString.indexOf("Z", timeString.indexOf("T"));
        // The search starts at the first 'T'; when there is no 'T', indexOf gets -1, which
        // searches from the start. Anything after the 'Z' is dropped, e.g. "...T...Z" ends in
        // "+00:00".
        if (timezoneidx != -1)
            time = time.substring(0, timezoneidx) + "+00:00";

        return DateUtil.convertFromIsoExtendedString(time);
    }

    /**
     * Sends the end events that a complete document would have produced for every context still
     * open, then rethrows the error.
     */
    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        // reconstruct valid XML for parsing existing parts
        boolean needsEpilog = false;

        // Contexts are closed innermost first; e.g. cut off inside a result in a verification of a
        // test whose prolog was seen gives "</result>", "</verification>", an emulated epilog with
        // "</test>", then "</SquishReport>".
        while (!contextStack.isEmpty()) {
            Context curCtx = contextStack.pop();

            switch (curCtx) {

                case Report:
                    for (ITestRunnerResponseHandler handler : handlers)
                        handler.handleReportEnd();
                    fixupXml.append("</SquishReport>\n");
                    break;

                // The current time stands in for the missing prolog or epilog times.
                case Test:
                    Date endDate = new Date();

                    if (!currentTestSeenProlog) {
                        // emulate prolog
                        for (ITestRunnerResponseHandler handler : handlers)
                            handler.handleTestStart(currentTestName.peek(), endDate);
                        fixupXml.append("<prolog time=\"" + DateUtil.convertToIsoExtendedString(endDate) + "\" />");
                    }
                    // needsEpilog is set once any test has been closed here, so every outer test
                    // also gets an epilog even if its flags say one was seen.
                    if (!currentTestSeenEpilog || needsEpilog) {
                        // emulate epilog
                        for (ITestRunnerResponseHandler handler : handlers)
                            handler.handleTestEnd(currentTestName.peek(), endDate);
                        // The name is popped only when an epilog is emulated, so the next outer
                        // test uses its own name.
                        currentTestName.pop();
                        fixupXml.append("<epilog time=\"" + DateUtil.convertToIsoExtendedString(endDate) + "\" />");
                    }
                    currentTestSeenProlog = true;
                    currentTestSeenEpilog = true;

                    fixupXml.append("</test>\n");
                    // Marks that an inner test was closed, forcing an epilog for each enclosing
                    // test.
                    needsEpilog = true;
                    break;

                case Verification:
                    for (ITestRunnerResponseHandler handler : handlers)
                        handler.handleVerificationEnd(currentTestName.peek());
                    fixupXml.append("</verification>\n");
                    break;

                case Result:
                    for (ITestRunnerResponseHandler handler : handlers)
                        handler.handleResult(currentTestName.peek(), currentResultType, currentResultTime,
                                currentResultMessages.toArray(new TestResultMessage[currentResultMessages.size()]));
                    fixupXml.append("</result>\n");
                    break;

                case Message:
                    for (ITestRunnerResponseHandler handler : handlers)
                        handler.handleMessage(currentTestName.peek(), currentMessageType,
                                currentResultMessages.toArray(new TestResultMessage[currentResultMessages.size()]),
                                currentMessageTime, currentMessageFileName, currentMessageLineNumber);
                    fixupXml.append("</message>\n");
                    break;

                case Description:
                    // Only the parent, now on top of the stack, decides whether the partial
                    // description text becomes a message, as in endElement.
                    if (contextStack.peek() == Context.Result || contextStack.peek() == Context.Message) {
                        TestResultMessage msg = new TestResultMessage(currentDescriptionType, this.buffer);
                        currentResultMessages.add(msg);
                    }
                    // Cleared so that the partly read text is not used again by an outer context.
                    this.buffer = "";
                    fixupXml.append("</description>\n");
                    break;

                default:
                    break;
            }
        }
        // DefaultHandler rethrows the exception, so the parse still ends with a failure after the
        // events above.
        super.fatalError(e);
    }

    /**
     * Empty unless fatalError() has run; afterwards it holds the closing tags needed to complete
     * the truncated XML.
     */
    public String getFixupXml() {
        return fixupXml.toString();
    }

}
