/*
 * Runs an external helper executable as a child process and talks to it through its standard
 * streams. Text commands go to the helper's stdin, and replies come back on its stdout as a stream
 * of XML message elements, read with SAX. Each request method first registers a Receiver in a FIFO
 * list and then queues its command. Each reply message that carries content goes to the oldest
 * Receiver, so replies are matched to requests only by order. Parsed replies become a model tree
 * (FeatureFile, Feature, Background or Scenario, Step), or match info, pattern suggestions,
 * templates and file lists, and are delivered through a ThreadSynchronizer. A Job owns one process
 * and its threads; restart replaces the Job, and models built by an older Job are then rejected.
 */
package com.cyvafen.squish;

import com.cyvafen.squish.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public final class ScriptHelper {
    /**
     * One cell of a step's table argument or of a scenario's examples row; line comes from the
     * element's attribute, and text is set from the collected characters when the table-cell
     * element ends.
     */
    public static final class TableCell {
        public int line;
        public String text;
        TableCell(int no) { line = no; }
    }

    /**
     * A step parsed inside either a background or a scenario; with the handler's nesting, the one
     * not open at that moment is null, and the request methods check background first to decide
     * which one owns the step.
     */
    public static final class Step {
        Step(Scenario sc, Background bg,
             int id, int b, int e, int offset) {
            scenario = sc;
            background = bg;
            index = id;
            line = b;
            last = e;
            textWithoutKeywordStart = offset;
        }
        public Scenario scenario;
        public Background background;
        /**
         * Position of this step within its owner's step list, taken as that list's size when the
         * step element starts, so the third step of a scenario gets index 2; it is sent back to
         * the helper to address the step.
         */
        public final int index;
        public int line, last;
        /**
         * Taken from the step element's offset attribute.
         */
        public int textWithoutKeywordStart;

        public String text;
        /**
         * Stays null until the first arguments element inside the step; each arguments element
         * then appends one row of cells.
         */
        public ArrayList<ArrayList<TableCell>> table_arguments = null;
        /**
         * Stays null until the first multi-line element; each one appends its text as one entry.
         */
        public ArrayList<String> multi_line = null;
    }

    public static final class Scenario {
        /**
         * Rows are appended one per example element while the examples element is open.
         */
        public static final class Examples {
            public int line, last;
            public ArrayList<ArrayList<TableCell>> rows;
            Examples(int s, int e) {line = s; last = e; rows = new ArrayList<ArrayList<TableCell>>();}
        }
        Scenario(Feature f, int id, int b, int e) {
            feature = f; index = id; line = b; last = e;
        }
        public Feature feature;
        /**
         * Position among the feature's scenarios when this scenario was created; used with the
         * feature index and step index to address a step in commands.
         */
        public final int index;

        public String title = null;
        /**
         * Null unless a tags element ends while this scenario is open.
         */
        public ArrayList<String> tags = null;
        public int line, last;
        public ArrayList<Step> steps = new ArrayList<Step>();
        public Examples examples = null;
    }

    public static final class Background {
        Background(Feature f, int b, int e) {
            feature = f; line = b; last = e;
        }
        public Feature feature;
        public String title = null;
        public int line, last;
        public ArrayList<Step> steps = new ArrayList<Step>();
    }

    /**
     * Feature index is the number of features already added to the file when its element starts,
     * so the first feature in a file is 0.
     */
    public static final class Feature {
        Feature(FeatureFile file, int id, int b, int e) {
            feature_file = file;
            index = id;
            line = b; last = e;
        }
        public FeatureFile feature_file;
        public final int index;
        public String title = null;
        public ArrayList<String> tags = null;
        public int line, last;
        public ArrayList<Scenario> scenarios = new ArrayList<Scenario>();
        public Background background = null;
    }

    /**
     * The line comes from the attribute at the start of the location element, and source is the
     * element's text, set when the element ends.
     */
    public static final class Location {
        Location(int no) { line = no; }
        public String source = null;
        public int line;
    }

    public static final class EvalException {
        public String message;
        public Location location;
        /**
         * Renders as quoted message, then source and line, e.g. 'boom' at a.js:12; it reads
         * location, so a nested location element must have filled it.
         */
        public String toString() {
            return "'" + message + "' at " + location.source + ":" + location.line;
        }
    }

    /**
     * Each list stays null unless its matches or exceptions element appeared in the reply, so a
     * listener can receive a null list.
     */
    public static final class StepMatchInfo {
        public ArrayList<Location> matchings = null;
        public ArrayList<EvalException> exceptions = null;
    }

    public static final class SyntaxError {
        public String context;
        public int line;
        public String message;
        SyntaxError(int no) { line = no; }
    }

    public static final class FeatureFile {
        /**
         * id comes from the model element and is the handle sent back in later commands; creator
         * is the Job that parsed it, compared with process_job to reject models from a replaced
         * process.
         */
        FeatureFile(int i, Job job, String file) { id = i; creator = job; source = file; }
        public int id;
        Job creator;
        public String source;
        public String language_code = null;
        public ArrayList<Feature> features = new ArrayList<Feature>();
        public ArrayList<String> errors = null;

        /**
         * Creates the error list lazily on the first error, so errors stays null for a file parsed
         * without error elements.
         */
        void addError(String err) {
            if (errors == null)
                errors = new ArrayList<String>();
            errors.add(err);
        }

        /**
         * Maps each terms name to its list of term strings; assigned when the keywords element
         * ends.
         */
        public Map<String, ArrayList<String> > keywords = null;
        public SyntaxError syntax_error = null;
    }

    public static final class StepTemplate {
        public String preamble;
        public String header;
        public String body;
        public String footer;
    }

    /**
     * The current Job; restart replaces it, and requests are queued on whichever Job is current
     * when they are made.
     */
    private Job process_job = null;
    public boolean verbose = false;
    private final String binary;
    /**
     * Passed to every Receiver that addListener creates.
     */
    private final ThreadSynchronizer synchronizer;


    /**
     * getThreadObject is called on the requesting thread when a request registers, and run is
     * later called from the parsing thread with that object, so the callback can be run on the
     * requester's side.
     */
    public static interface ThreadSynchronizer {
        Object getThreadObject();
        void run(Object thread_obj, Runnable run);
    }

    public static interface Listener { }

    /**
     * For each listener type below, the messenger calls the success method when the matching
     * Message field is non-null, and otherwise the error method with the message's error string.
     */
    public static interface ParseFeatureListener extends Listener {
        void featureParsed(FeatureFile file);
        void featureParseError(String error);
    }

    public static interface DryRunListener extends Listener {
        void scriptsRan();
        void scriptsRunError(String error);
    }

    public static interface MatchingStepsListener extends Listener {
        void matchingStepsFound(StepMatchInfo info);
        void matchingStepsError(String error);
    }

    public static interface PatternSuggestionsListener extends Listener {
        void patternSuggestionsFound(ArrayList<String> suggestions);
        void patternSuggestionsError(String error);
    }

    public static interface StepTemplateListener extends Listener {
        void stepTemplateCode(StepTemplate template);
        void stepTemplateError(String error);
    }

    public static interface UsedFilesListener extends Listener {
        void filesUsed(String[] files);
        void fileUseError(String error);
    }


    /**
     * Filled by endElement while a message element is open; it is dispatched only if at least one
     * of the content fields checked at the message end is non-null.
     */
    private static final class Message {
        FeatureFile model = null;
        StepTemplate template = null;
        StepMatchInfo match_info = null;
        String info = null;
        String error = null;
        ArrayList<String> files = null;
        ArrayList<String> pattern_suggestions = null;
    };

    /**
     * Couples one single-use Messenger with the synchronizer and the thread object captured when
     * the request was made.
     */
    private static final class Receiver {
        private ThreadSynchronizer synchronizer;
        private Object thread_object = null;
        Messenger messenger;

        /**
         * Runs on the requesting thread inside addListener; a synchronizer that returns a null
         * thread object makes registration fail with a RuntimeException.
         */
        Receiver(ThreadSynchronizer syn, Messenger mgr) {
            synchronizer = syn;
            messenger = mgr;
            if (syn != null) {
                thread_object = syn.getThreadObject();
                if (thread_object == null)
                    throw new RuntimeException("Invalid thread object, use from wrong thread");
            }
        }

        /**
         * Stores the reply in the messenger before running it, either through the synchronizer or
         * directly on the calling thread (the parser thread, or the job thread while cancelling).
         */
        void received(Message msg) {
            messenger.message = msg;
            if (synchronizer != null)
                synchronizer.run(thread_object, messenger);
            else
                messenger.run();
        }
    }

    private static abstract class Messenger implements Runnable {
        Messenger(Listener rec) { receiver = rec; }
        Message message = null;
        protected Listener receiver;

        // leave run to be implemented by derived class
        abstract public void run();
    }

    /**
     * Owns one helper process, a stderr watcher thread, a writer thread and the parsing loop in
     * run. state only moves forward, from STARTING to RUNNING to FINISHED, and is guarded by the
     * commands list's lock.
     */
    private final class Job implements Runnable {
        ArrayList<Receiver> callbacks = new ArrayList<Receiver>();
        static final int STARTING = 0;
        static final int RUNNING = 1;
        static final int FINISHED = 2;

        /**
         * SAX handler that keeps the currently open element of each kind in a field; nested
         * elements attach themselves to those fields when they end, so each child relies on its
         * expected parent being open.
         */
        private final class MessageHandler extends DefaultHandler {
            public MessageHandler(InputStream stream) {
            }
            Message msg = null;
            FeatureFile file = null;
            Feature feature = null;
            Background background = null;
            Scenario scenario = null;
            StepTemplate template = null;
            Step step = null;
            /**
             * Non-null only while text is being collected for a text-bearing element; characters
             * are discarded at any other time.
             */
            StringBuilder characters;
            /**
             * Holds the finished content of a text element, so that popText on the enclosing
             * element returns it instead of whatever the buffer holds.
             */
            String text;
            String title;
            Location location;
            Map<String, ArrayList<String> > keywords = null;
            String terms = null;
            ArrayList<TableCell> table_row = null;
            TableCell table_cell = null;
            ArrayList<String> pattern_suggestions = null;
            StepMatchInfo match_info = null;
            SyntaxError syntax_error = null;
            ArrayList<String> files = null;
            EvalException eval_exception = null;
            ArrayList<String> tags = null;

            /**
             * Prefers the saved text value and otherwise falls back to the current buffer; both
             * are cleared so the next element starts empty.
             */
            private String popText() {
                String s = text;
                if (s == null && characters != null) {
                    s = characters.toString();
                }
                characters = null;
                text = null;
                return s;
            }

            public final void startElement(String uri, String localName,
                                           String qName, Attributes attr)
                                                throws SAXException {
                // Any malformed attribute, or an element arriving outside its expected parent,
                // ends the parse with a SAXException.
                try {
                    // A new Message is started for each message element; its content fields are
                    // filled by the child elements as they end.
                    if ("message".equals(qName)) {
                        msg = new Message();
                    } else if ("model".equals(qName)) {
                        // The model element starts a FeatureFile bound to this Job, which is how
                        // later requests recognize models from this process.
                        file = new FeatureFile(Integer.parseInt(attr.getValue("id")), Job.this, attr.getValue("file"));
                    } else if ("background".equals(qName)) {
                        background = new Background(feature, Integer.parseInt(attr.getValue("line")), Integer.parseInt(attr.getValue("last")));
                    } else if ("example".equals(qName) ||"arguments".equals(qName)) {
                        // Both example and arguments start a fresh row; each table-cell that ends
                        // appends to it.
                        table_row = new ArrayList<TableCell>();
                    } else if ("examples".equals(qName)) {
                        scenario.examples = new Scenario.Examples(Integer.parseInt(attr.getValue("line")), Integer.parseInt(attr.getValue("last")));
                    } else if ("exception".equals(qName)) {
                        eval_exception = new EvalException();
                        characters = new StringBuilder();
                    } else if ("exceptions".equals(qName)) {
                        // Requires an open step-match-info element, since match_info is only
                        // created there.
                        match_info.exceptions = new ArrayList<EvalException>();
                    } else if ("feature".equals(qName)) {
                        feature = new Feature(file, file.features.size(), Integer.parseInt(attr.getValue("line")), Integer.parseInt(attr.getValue("last")));
                    } else if ("used-files".equals(qName)) {
                        files = new ArrayList<String>();
                    } else if ("location".equals(qName)) {
                        location = new Location(Integer.parseInt(attr.getValue("line")));
                        characters = new StringBuilder();
                    } else if ("matches".equals(qName)) {
                        match_info.matchings = new ArrayList<Location>();
                    } else if ("pattern-suggestions".equals(qName)) {
                        pattern_suggestions = new ArrayList<String>();
                    } else if ("scenario".equals(qName)) {
                        scenario = new Scenario(feature, feature.scenarios.size(), Integer.parseInt(attr.getValue("line")), Integer.parseInt(attr.getValue("last")));
                    } else if ("step".equals(qName)) {
                        // The index counts the steps already in the open background if there is
                        // one, and otherwise those in the open scenario.
                        step = new Step(scenario,
                                        background,
                                        background != null ? background.steps.size() : scenario.steps.size(),
                                        Integer.parseInt(attr.getValue("line")),
                                        Integer.parseInt(attr.getValue("last")),
                                        Integer.parseInt(attr.getValue("offset"))
                                       );
                    } else if ("step-template".equals(qName)) {
                        template = new StepTemplate();
                        characters = new StringBuilder();
                    } else if ("step-match-info".equals(qName)) {
                        match_info = new StepMatchInfo();
                    } else if ("table-cell".equals(qName)) {
                        table_cell = new TableCell(Integer.parseInt(attr.getValue("line")));
                        characters = new StringBuilder();
                    } else if ("title".equals(qName) || "text".equals(qName) || "error".equals(qName) ||
                                "error-message".equals(qName) || "file".equals(qName) ||
                                "match".equals(qName) || "context".equals(qName) || "info".equals(qName) ||
                                "multi-line".equals(qName) || "pattern".equals(qName) || "preamble".equals(qName) ||
                                "header".equals(qName) || "body".equals(qName) || "footer".equals(qName) ||
                                "tag".equals(qName) || "term".equals(qName)) {
                        // All these elements collect plain text; clearing text keeps a value from
                        // an earlier text element from being returned for this one.
                        characters = new StringBuilder();
                        text = null;
                    } else if ("keywords".equals(qName)) {
                        keywords = new HashMap<String, ArrayList<String> >();
                        // Must be inside a model element, since the language code is stored on the
                        // open file.
                        file.language_code = attr.getValue("lang");
                    } else if ("tags".equals(qName)) {
                        tags = new ArrayList<String>();
                    } else if ("terms".equals(qName)) {
                        terms = attr.getValue("name");
                        // The terms name becomes a key, and later term elements append to its
                        // list; a repeated name replaces the earlier list.
                        keywords.put(terms, new ArrayList<String>());
                    } else if ("syntax-error".equals(qName)) {
                        syntax_error = new SyntaxError(Integer.parseInt(attr.getValue("line")));
                    }
                } catch (Exception ex) {
                    throw new SAXException(ex);
                }
            }

            /**
             * SAX may deliver one text node in several calls, so the pieces are appended.
             */
            public final void characters(char[] ch,
                                         int start,
                                         int length)
                                             throws SAXException {
                if (characters != null)
                    characters.append(ch, start, length);
            }

            public final void endElement(String uri,
                                         String localName,
                                         String qName)
                                             throws SAXException {
                // Message end is where replies are matched to requests: a message with any content
                // consumes the oldest receiver, and a message without content consumes none.
                if ("message".equals(qName)) {
                    flushLogging();
                    if (msg.error != null || msg.files != null ||
                        msg.model != null || msg.match_info != null ||
                        msg.info != null || msg.template != null ||
                        msg.pattern_suggestions != null) {
                        Receiver rec = null;
                        // The list is locked because addListener adds from caller threads while
                        // this parser thread removes.
                        synchronized (callbacks) {
                            if (callbacks.size() > 0)
                                rec = callbacks.remove(0);
                            else if (!isFinished())
                                Logging.log().severe("Missing listener for message");
                        }
                        // The callback runs after the lock is released, so a listener can make new
                        // requests without blocking on callbacks.
                        if (rec != null)
                            rec.received(msg);
                    }
                    msg = null;
                } else if ("background".equals(qName)) {
                    // The title was kept in the handler's title field because the background was
                    // open when the title ended.
                    background.title = title;
                    feature.background = background;
                    background = null;
                    title = null;
                } else if ("arguments".equals(qName)) {
                    if (step.table_arguments == null)
                        step.table_arguments = new ArrayList<ArrayList<TableCell> >();
                    step.table_arguments.add(table_row);
                    table_row = null;
                } else if ("error-message".equals(qName)) {
                    // An error-message belongs to the syntax error if one is open, and otherwise
                    // to the open evaluation exception.
                    if (syntax_error != null)
                        syntax_error.message = popText();
                    else
                        eval_exception.message = popText();
                } else if ("example".equals(qName)) {
                    scenario.examples.rows.add(table_row);
                    table_row = null;
                } else if ("exception".equals(qName)) {
                    match_info.exceptions.add(eval_exception);
                    eval_exception = null;
                } else if ("feature".equals(qName)) {
                    file.features.add(feature);
                    feature = null;
                    title = null;
                } else if ("file".equals(qName)) {
                    // Reads the buffer directly rather than through popText, leaving any saved
                    // text value in place.
                    files.add(characters.toString());
                    characters = null;
                } else if ("used-files".equals(qName)) {
                    msg.files = files;
                    files = null;
                } else if ("keywords".equals(qName)) {
                    file.keywords = keywords;
                    keywords = null;
                } else if ("location".equals(qName)) {
                    // A location inside an exception becomes that exception's location; otherwise
                    // it is added to the list of matching implementations.
                    location.source = popText();
                    if (eval_exception != null)
                        eval_exception.location = location;
                    else
                        match_info.matchings.add(location);
                    location = null;
                } else if ("model".equals(qName)) {
                    msg.model = file;
                    file = null;
                } else if ("multi-line".equals(qName)) {
                    if (step.multi_line == null)
                        step.multi_line = new ArrayList<String>();
                    step.multi_line.add(popText());
                } else if ("pattern".equals(qName)) {
                    pattern_suggestions.add(popText());
                } else if ("pattern-suggestions".equals(qName)) {
                    msg.pattern_suggestions = pattern_suggestions;
                    pattern_suggestions = null;
                } else if ("preamble".equals(qName)) {
                    template.preamble = popText();
                } else if ("scenario".equals(qName)) {
                    // The scenario is attached to its feature only when it ends, so the scenario
                    // count seen by a later scenario start gives that scenario's index.
                    scenario.title = title;
                    feature.scenarios.add(scenario);
                    scenario = null;
                    title = null;
                } else if ("header".equals(qName)) {
                    template.header = popText();
                } else if ("body".equals(qName)) {
                    template.body = popText();
                } else if ("footer".equals(qName)) {
                    template.footer = popText();
                } else if ("step".equals(qName)) {
                    // The step is added to the background if one is open, and otherwise to the
                    // scenario, mirroring how its index was chosen at the start.
                    step.text = popText();
                    if (background != null)
                        background.steps.add(step);
                    else
                        scenario.steps.add(step);
                    step = null;
                } else if ("step-template".equals(qName)) {
                    msg.template = template;
                    template = null;
                } else if ("step-match-info".equals(qName)) {
                    msg.match_info = match_info;
                    match_info = null;
                } else if ("table-cell".equals(qName)) {
                    // Table cells read the buffer directly, so an earlier text value stays for the
                    // enclosing step.
                    table_cell.text = characters.toString();
                    table_row.add(table_cell);
                    table_cell = null;
                    characters = null;
                } else if ("tag".equals(qName)) {
                    tags.add(popText());
                } else if ("tags".equals(qName)) {
                    // Tags go to the scenario if one is open; otherwise, including inside a
                    // background, they go to the feature.
                    if (scenario == null)
                        feature.tags = tags;
                    else
                        scenario.tags = tags;
                    tags = null;
                } else if ("term".equals(qName)) {
                    // Appends to the list registered by the enclosing terms element.
                    keywords.get(terms).add(popText());
                } else if ("text".equals(qName)) {
                    // The buffer is not cleared here; the saved value is taken later by popText on
                    // the enclosing element.
                    text = characters.toString();
                } else if ("title".equals(qName)) {
                    // With no scenario or background open, the title belongs to the feature and is
                    // set at once; otherwise it waits in title until that scenario or background
                    // ends.
                    if (scenario == null && background == null)
                        feature.title = characters.toString();
                    else
                        title = characters.toString();
                } else if ("context".equals(qName)) {
                    syntax_error.context = popText();
                } else if ("info".equals(qName)) {
                    msg.info = popText();
                } else if ("syntax-error".equals(qName)) {
                    file.syntax_error = syntax_error;
                    syntax_error = null;
               } else if ("error".equals(qName)) {
                    // Inside a model the error is recorded on the file and the message still
                    // counts as content; outside a model it becomes the reply's error string.
                    if (file != null)
                        file.addError(popText());
                    else
                        msg.error = popText();
                }
            }

            /**
             * Parse problems are logged only while the job runs, so errors caused by closing the
             * streams during shutdown stay silent.
             */
            public final void error(SAXParseException e) throws SAXException {
                if (!isFinished()) {
                    Logging.logException("Parse error from scripthelper xml", e);
                    flushLogging();
                }
            }

            private final void flushLogging() {
            }

            public final void fatalError(SAXParseException e) throws SAXException {
                if (!isFinished()) {
                    Logging.logException("Fatal parse error from scripthelper xml", e);
                    flushLogging();
                }
            }
        }

        /**
         * Read and written only under the commands lock.
         */
        int state = STARTING;
        /**
         * Joined by waitForExit; it ends when stderr reaches end of stream, the job is finished,
         * or reading fails.
         */
        Thread error_watcher;
        private Process process;
        /**
         * Named from the process's side: in is the helper's stdin that commands are written to,
         * and out is its stdout that the parser reads.
         */
        private OutputStream in;
        private InputStream out;
        private InputStream err;
        /**
         * Pending command strings in FIFO order; the list is also the lock and wait object for
         * state.
         */
        private ArrayList<String> commands = new ArrayList<String>();

        /**
         * Wakes the writer thread so it sees FINISHED and leaves its loop.
         */
        void markFinished() {
            synchronized (commands) {
                state = FINISHED;
                commands.notifyAll();
            }
        }
        /**
         * Never lowers the state, so setState(RUNNING) after a failed start, where state is
         * already FINISHED, leaves it FINISHED.
         */
        void setState(int nstate) {
            synchronized (commands) {
                if (nstate >= state)
                    state = nstate;
            }
        }

        boolean isFinished() {
            synchronized (process_job.commands) {
                return FINISHED == state;
            }
        }

        /**
         * Marks the job finished first so the other threads stop their loops and suppress logging;
         * closing the streams unblocks their reads, and the null check makes any later call return
         * at once.
         */
        private void destroy() {
            markFinished();
            synchronized (this) {
                if (process == null)
                    return;
                try { in.close(); } catch (Exception ex) { }
                try { out.close(); } catch (Exception ex) { }
                try { err.close(); } catch (Exception ex) { }
                try { process.destroy(); } catch (Exception ex) { Logging.logException("Error killing scripthelper process", ex); }
                in = null;
                out = null;
                err = null;
                process = null;
            }
        }

        public void run() {
            try {
                // Start-up runs under the job's lock, so destroy sees either no process or the
                // process with all three streams assigned.
                synchronized (this) {
                    ProcessBuilder pb = new ProcessBuilder(binary);
                    Utils.removeIDEJREFromPath(pb.environment());
                    process = pb.start();
                    out = process.getInputStream();
                    err = process.getErrorStream();
                    in = process.getOutputStream();
                }
            } catch (IOException ie) {
                // If the process cannot start, any requests already registered get the cancel
                // error instead of waiting forever.
                Logging.logException(ie);
                destroy();
                cancelCallbacks();
                return;
            }

            // Copies the helper's stderr to the log in chunks of up to 512 bytes; end of stream
            // means the helper closed it, and the job is then torn down.
            error_watcher = new Thread(new Runnable() {
                public void run() {
                    byte[] buf = new byte[512];
                    try {
                        for (;;) {
                            synchronized (commands) {
                                if (FINISHED == state)
                                    break;
                            }
                            int nr = err.read(buf, 0, buf.length);
                            if (nr < 0)
                                break;
                            Logging.log().severe("Error received from scripthelper: '" + new String(buf, 0, nr, "UTF-8") + "'");
                        }
                    } catch (IOException ie) {
                        Logging.logException("Failed to read stderr from scripthelper", ie);
                    }
                    destroy();
                }
            });
            error_watcher.setDaemon(true);
            error_watcher.start();

            // Sends queued commands in order, one write and flush each, and sleeps on the commands
            // list while it is empty.
            Thread writer = new Thread(new Runnable() {
                public void run() {
                    try {
                        for (;;) {
                            String cmd = null;
                            synchronized (commands) {
                                if (FINISHED == state)
                                    break;
                                if (!commands.isEmpty())
                                    cmd = commands.remove(0);
                            }
                            if (cmd != null) {
                                in.write(cmd.getBytes("UTF-8"));
                                in.flush();
                            } else {
                                synchronized (commands) {
                                    // The check is repeated under the same lock as the wait, so a
                                    // command added or a finish marked between the two locked
                                    // blocks is not missed.
                                    if (FINISHED != state && commands.isEmpty()) {
                                        try { commands.wait(); } catch (InterruptedException e) { }
                                    }
                                }
                            }
                        }
                    } catch (IOException ie) {
                        if (!isFinished())
                            Logging.log().severe("ScriptHelper write channel broken " + ie);
                    }
                    destroy();
                }
            });
            writer.setDaemon(true);
            writer.start();

            // Set only after both threads have started; waitForExit refuses to wait before this
            // point.
            setState(RUNNING);
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // no external entities in the helper output
                try {
                    // Turning these features off keeps the parser from loading external entities;
                    // a parser that does not support a feature is used as is.
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ignored) { }
                // Blocks until the helper's stdout ends or parsing fails; every reply is
                // dispatched from inside this call.
                factory.newSAXParser().parse(out, new MessageHandler(out));
            } catch (Exception ex) {
                synchronized (commands) {
                    if (!isFinished())
                        Logging.logException("Parsing scripthelper output", ex);
                }
            }

            // Once output has ended, the process is torn down and every receiver still waiting
            // gets the cancel error.
            destroy();
            cancelCallbacks();
        }

        /**
         * Drains the receivers one at a time, taking each under the lock and calling it outside
         * the lock, with one shared error message; each messenger then calls its error method.
         */
        private void cancelCallbacks() {
            Message msg = new Message();
            msg.error = "Canceled - process destroyed";
            for (;;) {
                Receiver rec = null;
                synchronized (callbacks) {
                    if (callbacks.size() > 0)
                        rec = callbacks.remove(0);
                }
                if (rec != null)
                    rec.received(msg);
                else
                    break;
            }
        }

        /**
         * Fails with IOException once the job is finished; otherwise queues the command and wakes
         * the writer.
         */
        void addCommand(String cmd) throws IOException {
            synchronized (commands) {
                if (FINISHED == state)
                    throw new IOException("No channel to scripthelper");
                commands.add(cmd.toString());
                commands.notifyAll();
            }
        }
    }

    /**
     * Marks the old job finished, which wakes its writer so it destroys that process, and starts a
     * new Job on a daemon thread; models from the old job then fail the creator checks.
     */
    public void restart() {
        if (process_job != null)
            process_job.markFinished();
        process_job = new Job();
        Thread t = new Thread(process_job);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Runs every posted Runnable on one daemon thread in posting order; the thread object is the
     * instance itself and is ignored when running.
     */
    public static class DefaultSynchronizer implements ThreadSynchronizer {
        DefaultSynchronizer() {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    for (;;) {
                        Runnable r = null;
                        synchronized (queue) {
                            if (queue.size() > 0)
                                r = queue.remove(0);
                        }
                        if (r != null)
                            r.run();
                        else {
                            synchronized (queue) {
                                if (queue.size() == 0) {
                                    try { queue.wait(); } catch (InterruptedException e) { }
                                }
                            }
                        }
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        }

        /**
         * Creates the shared instance and its thread on first use.
         */
        public static DefaultSynchronizer instance() {
            if (self == null)
                self = new DefaultSynchronizer();
            return self;
        }

        private static DefaultSynchronizer self = null;
        private ArrayList<Runnable> queue = new ArrayList<Runnable>();

        public Object getThreadObject() { return this; }
        /**
         * Queues the runnable and wakes the worker thread if it is waiting.
         */
        public void run(Object thread_obj, Runnable run) {
            synchronized (queue) {
                queue.add(run);
                queue.notifyAll();
            }
        }
    }

    /**
     * A null synchronizer selects the shared default one; the helper process is started right
     * away.
     */
    public ScriptHelper(String executable, ThreadSynchronizer syn) throws IOException {
        binary = executable;
        synchronizer = (syn == null ? DefaultSynchronizer.instance() : syn);
        restart();
    }

    /**
     * Must come before the matching addCommand, so that receivers are queued in the same order as
     * commands and each reply finds its request; the Receiver captures the calling thread's
     * object.
     */
    private void addListener(Messenger mgr) {
        synchronized (process_job.callbacks) {
            process_job.callbacks.add(new Receiver(synchronizer, mgr));
        }
    }

    public void parseFeature(String file, String content, ParseFeatureListener listener) throws IOException {
        addListener(new Messenger(listener) {
            public void run() {
                ParseFeatureListener pfr = (ParseFeatureListener)receiver;
                if (message.model != null)
                    pfr.featureParsed(message.model);
                else
                    pfr.featureParseError(message.error);
            }
        });
        StringBuilder buf = new StringBuilder();
        // The command line is the keyword, the escaped path and, when content is given, its line
        // count; the content follows that line.
        buf.append("parseFeatureFile ").append(escapeCommandArgument(file));
        if (content != null) {
            // Content is made to end with a newline so the count matches: "a\nb" becomes "a\nb\n"
            // with count 2, and empty content becomes "\n" with count 1.
            if (content.length() == 0 || content.charAt(content.length() - 1) != '\n')
                content += '\n';
            int lines = 0;
            for (int i = 0; i < content.length(); ++i)
                if (content.charAt(i) == '\n')
                    ++lines;
            buf.append(" " + lines);
        }
        buf.append('\n');
        if (content != null)
            buf.append(content);
        process_job.addCommand(buf.toString());
    }

    /**
     * Success is shown by an info field in the reply; a null listener is allowed here and the
     * reply is then ignored.
     */
    public void dryRunScripts(FeatureFile file, DryRunListener listener) throws IOException {
        addListener(new Messenger(listener) {
            public void run() {
                if (receiver == null)
                    return;
                DryRunListener pfr = (DryRunListener)receiver;
                if (message.info != null)
                    pfr.scriptsRan();
                else
                    pfr.scriptsRunError(message.error);
            }
        });
        process_job.addCommand("dryRunScripts " + file.id + "\n");
    }

    private static String escapeCommandArgument(String commandArgument)
    {
        // Backslashes are doubled first, so the ones added for spaces are not doubled again: a b\c
        // becomes a\ b\\c, and a newline becomes backslash n.
        return commandArgument.replace("\\", "\\\\")
                              .replace(" ", "\\ ")
                              .replace("\n", "\\n");
    }

    public void freeFeatureModel(FeatureFile file) throws IOException {
        // A model from a replaced process is ignored without error.
        if (file.creator != process_job)
            return;
        // A do-nothing receiver holds this command's place in the receiver FIFO.
        addListener(new Messenger(new Listener() { }) {
            public void run() { }
        });
        process_job.addCommand("freeFeatureModel " + file.id + "\n");
    }

    public void stepImplementationsMatching(Step step, MatchingStepsListener listener) throws IOException {
        Feature feature;
        int scenario;
        // A background step is addressed with scenario -1; otherwise the scenario's index is used.
        if (step.background != null) {
            feature = step.background.feature;
            scenario = -1;
        } else {
            feature = step.scenario.feature;
            scenario = step.scenario.index;
        }
        if (feature.feature_file.creator != process_job)
            throw new IOException("Invalid FeatureFile reference - associated process terminated");
        addListener(new Messenger(listener) {
            public void run() {
                MatchingStepsListener msr = (MatchingStepsListener)receiver;
                if (message.match_info != null)
                    msr.matchingStepsFound(message.match_info);
                else
                    msr.matchingStepsError(message.error);
            }
        });
        // Example command: stepImplementationsMatching 3 0 -1 1 asks about the second step of the
        // background of feature 0 in model 3.
        process_job.addCommand("stepImplementationsMatching " + feature.feature_file.id + " " + feature.index + " " + scenario + " " + step.index + "\n");

    }

    public void stepPatternSuggestions(int line, String prefix, FeatureFile file, PatternSuggestionsListener listener) throws IOException {
        addListener(new Messenger(listener) {
            public void run() {
                PatternSuggestionsListener psr = (PatternSuggestionsListener)receiver;
                if (message.pattern_suggestions != null)
                    psr.patternSuggestionsFound(message.pattern_suggestions);
                else
                    psr.patternSuggestionsError(message.error);
            }
        });
        // The model id is appended only when a file is given, e.g. stepPatternSuggestions 5 Given\
        // I 3, or without the final 3 when no file is given.
        process_job.addCommand(
            "stepPatternSuggestions " + line + " " + escapeCommandArgument(prefix) + (file != null ? " " + file.id : "") + "\n");
    }

    public void stepPatternSuggestions(int line, String prefix, PatternSuggestionsListener listener) throws IOException {
        stepPatternSuggestions(line, prefix, null, listener);
    }

    public void stepImplementationTemplate(Step step, String lang, StepTemplateListener listener) throws IOException {
        Feature feature;
        int scenario;
        if (step.background != null) {
            feature = step.background.feature;
            scenario = -1;
        } else {
            feature = step.scenario.feature;
            scenario = step.scenario.index;
        }
        // Steps whose model came from a replaced process are rejected before any receiver is
        // registered.
        if (feature.feature_file.creator != process_job)
            throw new IOException("Invalid FeatureFile reference - associated process terminated");
        addListener(new Messenger(listener) {
            public void run() {
                StepTemplateListener msr = (StepTemplateListener)receiver;
                if (message.template != null)
                    msr.stepTemplateCode(message.template);
                else
                    msr.stepTemplateError(message.error);
            }
        });
        // Same address as stepImplementationsMatching, followed by the escaped language argument.
        process_job.addCommand("stepImplementationTemplate " + feature.feature_file.id + " " + feature.index + " " + scenario + " " + step.index + " " + escapeCommandArgument(lang) + "\n");
    }

    public void usedFiles(FeatureFile file, UsedFilesListener listener) throws IOException {
        if (file.creator != process_job)
            throw new IOException("Invalid FeatureFile reference - associated process terminated");
        addListener(new Messenger(listener) {
            public void run() {
                UsedFilesListener uf = (UsedFilesListener)receiver;
                // The reply's file list is copied into an array for the listener.
                if (message.files != null)
                    uf.filesUsed(message.files.toArray(new String[message.files.size()]));
                else
                    uf.fileUseError(message.error);
            }
        });
        process_job.addCommand("usedScriptFiles " + file .id + "\n");
    }

    /**
     * Only queues the quit command; use waitForExit to wait for the helper to end.
     */
    public void quit() throws IOException {
        process_job.addCommand("q\n");
    }

    /**
     * Throws IllegalStateException if the current job has not yet reached RUNNING; otherwise waits
     * for the stderr watcher, which ends after the helper closes stderr and the job is torn down.
     */
    public void waitForExit() throws InterruptedException {
        synchronized (process_job.commands) {
            if (process_job.state < Job.RUNNING)
                throw new IllegalStateException("Process not running yet");
        }
        Thread watcher = process_job.error_watcher;
        // The watcher is null when the process never started, and the method then returns at once.
        if (watcher != null)
            watcher.join();
    }
}
