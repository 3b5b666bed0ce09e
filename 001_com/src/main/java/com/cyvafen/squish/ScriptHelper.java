/*
 * Runs an external helper program as a child process and talks to it through a line-based text
 * command channel on its stdin, while its stdout is parsed as a stream of XML reply messages. The
 * replies are turned into a feature, background, scenario and step model with tables, into step
 * match locations, step templates and file lists. Most request methods first queue a listener in a
 * first-in first-out callback list and then queue a command string. A writer thread sends the
 * commands, and the job thread's SAX handler hands each finished reply to the oldest waiting
 * listener, so replies are paired with requests only by their order. Listener code runs through a
 * ThreadSynchronizer, which by default is one shared daemon queue thread. When the process, its
 * stderr or the parse ends, the job is destroyed and every listener still waiting gets a cancel
 * error; restart replaces the job, and FeatureFile objects stay tied to the job that created them.
 */
package com.cyvafen.squish;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public final class ScriptHelper
{
    /**
     * Command line passed to Runtime.exec each time a job starts, so a restart launches the same
     * program again.
     */
    private final String binary;
    /**
     * Never null once constructed, because the constructor falls back to the shared
     * DefaultSynchronizer when none is given.
     */
    private final ThreadSynchronizer synchronizer;

    /**
     * One cell of a step data table or of an examples row; line comes from the element's "line"
     * attribute and text is its character content, kept exactly as the parser delivered it.
     */
    public final static class TableCell
    {
        public int line;
        public String text;

        TableCell(int no)
        {
            line = no;
        }
    }

    /**
     * A step belongs to a background when background is non-null, and the request methods then
     * address it with scenario -1.
     */
    public final static class Step
    {
        public Scenario scenario;
        public Background background;
        /**
         * Set to the size of the owning background or scenario step list when the step element
         * opens, which equals the step's position once it is appended when the element closes.
         */
        public final int index;
        public int line;
        public int last;
        public String text;
        // data table
        public ArrayList<ArrayList<TableCell>> table_arguments = null;

        Step(Scenario sc, Background bg, int id, int b, int e)
        {
            scenario = sc;
            background = bg;
            index = id;
            line = b;
            last = e;
        }
    }

    public final static class Scenario
    {
        /**
         * Rows of an examples table, each filled by an "example" element; line and last come from
         * the "examples" element attributes.
         */
        public static final class Examples
        {
            public int line;
            public int last;
            public ArrayList<ArrayList<TableCell>> rows;

            Examples(int s, int e)
            {
                line = s;
                last = e;
                rows = new ArrayList<ArrayList<TableCell>>();
            }
        }

        public Feature feature;
        /**
         * Position of the scenario within its feature's scenarios list, taken as that list's size
         * when the scenario element opens.
         */
        public final int index;
        public String title = null;
        public int line;
        public int last;
        public ArrayList<Step> steps = new ArrayList<Step>();
        /**
         * Null unless the scenario contained an "examples" element.
         */
        public Examples examples = null;

        Scenario(Feature f, int id, int b, int e)
        {
            feature = f;
            index = id;
            line = b;
            last = e;
        }
    }

    /**
     * Holds the steps that the helper reports inside a "background" element; attached to its
     * feature when that element closes.
     */
    public final static class Background
    {
        public Feature feature;
        public String title = null;
        public int line;
        public int last;
        public ArrayList<Step> steps = new ArrayList<Step>();

        Background(Feature f, int b, int e)
        {
            feature = f;
            line = b;
            last = e;
        }
    }


    public final static class Feature
    {
        public FeatureFile feature_file;
        /**
         * Position within the owning file's features list, taken as the list size when the feature
         * element opens.
         */
        public final int index;
        public String title = null;
        public int line;
        public int last;
        public ArrayList<Scenario> scenarios = new ArrayList<Scenario>();
        /**
         * Null unless the feature contained a "background" element.
         */
        public Background background = null;

        Feature(FeatureFile file, int id, int b, int e)
        {
            feature_file = file;
            index = id;
            line = b;
            last = e;
        }
    }

    public final static class Location
    {
        /**
         * Filled from the text content of the "location" element when it closes.
         */
        public String source = null;
        public int line;

        Location(int no)
        {
            line = no;
        }
    }

    public final static class EvalException
    {
        public Location location;
        public String message;

        @Override
        public String toString()
        {
            return "'" + message + "' at " + location.source + ":" + location.line;
        }
    }

    public final static class StepMatchInfo
    {
        /**
         * Each list stays null unless the reply had a "matches" or "exceptions" element
         * respectively.
         */
        public ArrayList<Location> matchings = null;
        public ArrayList<EvalException> exceptions = null;
    }

    public final static class SyntaxError
    {
        public String context;
        public int line;
        public String message;

        SyntaxError(int no)
        {
            line = no;
        }
    }

    public final static class FeatureFile
    {
        /**
         * Identifier chosen by the helper in the "model" element; the requests that take a
         * FeatureFile send it back to address this model.
         */
        public int id;
        /**
         * Job whose process built this model; compared with the current job so requests for a
         * model from before a restart are refused or skipped.
         */
        Job creator;

        public String source;
        public String language_code = null;
        public ArrayList<Feature> features = new ArrayList<Feature>();
        /**
         * Stays null until addError records the first error inside the model.
         */
        public ArrayList<String> errors = null;
        /**
         * Map from each "terms" name to the strings of its "term" children, filled only when the
         * model carries a "keywords" element.
         */
        public Map<String, ArrayList<String>> keywords = null;
        public SyntaxError syntax_error = null;

        FeatureFile(int i, Job job, String file)
        {
            id = i;
            creator = job;
            source = file;
        }

        /**
         * Creates the list lazily so that a file without errors keeps errors as null.
         */
        void addError(String err)
        {
            if (errors == null) {
                errors = new ArrayList<String>();
            }
            errors.add(err);
        }
    }

    public final static class StepTemplate
    {
        public String preamble;
        public String script;
    }

    /**
     * Current job; restart replaces it, and the request methods always use whichever job is
     * current at call time.
     */
    private Job process_job = null;
    public boolean verbose = false;

    /**
     * One parsed reply; which field is non-null tells the listener whether the request succeeded
     * or failed.
     */
    private final static class Message
    {
        FeatureFile model = null;
        StepTemplate template = null;
        StepMatchInfo match_info = null;
        String info = null;
        String error = null;
        ArrayList<String> files = null;
    };

    /**
     * Pairs a listener's messenger with the synchronizer that must run it; the thread object is
     * captured on the thread that registers the listener.
     */
    private final static class Receiver
    {
        private ThreadSynchronizer synchronizer;
        private Object thread_object = null;
        Messenger messenger;

        Receiver(ThreadSynchronizer syn, Messenger mgr)
        {
            synchronizer = syn;
            messenger = mgr;
            // A synchronizer that returns no thread object is rejected here, so the request fails
            // before its command is queued.
            if (syn != null) {
                thread_object = syn.getThreadObject();
                if (thread_object == null) {
                    throw new RuntimeException("Invalid thread object, use from wrong thread");
                }
            }
        }

        /**
         * The message is stored in the messenger before it is run; with no synchronizer the
         * listener runs directly on the parser thread.
         */
        void received(Message msg)
        {
            messenger.message = msg;
            if (synchronizer != null) {
                synchronizer.run(thread_object, messenger);
            } else {
                messenger.run();
            }
        }
    }

    /**
     * Subclasses interpret message for one kind of request and call the matching method of
     * receiver.
     */
    private static abstract class Messenger implements Runnable
    {
        Message message = null;
        protected Listener receiver;

        Messenger(Listener rec)
        {
            receiver = rec;
        }

        public abstract void run();
    }

    /**
     * One lifetime of the helper process: its run method starts the process and the stderr and
     * writer threads, then parses stdout on its own thread until the stream ends.
     */
    private final class Job implements Runnable
    {
        /**
         * Receivers waiting for replies, oldest first; guarded by its own monitor, separate from
         * the commands lock.
         */
        ArrayList<Receiver> callbacks = new ArrayList<Receiver>();

        /**
         * State only moves forward through setState, while markFinished forces FINISHED from any
         * state.
         */
        static final int STARTING = 0;
        static final int RUNNING = 1;
        static final int FINISHED = 2;

        /**
         * Builds reply objects from SAX events; the fields point at the objects of the elements
         * currently open, and characters is non-null only while an element whose text is wanted is
         * open.
         */
        private final class MessageHandler extends DefaultHandler
        {
            Message msg = null;
            FeatureFile file = null;
            Feature feature = null;
            Background background = null;
            Scenario scenario = null;
            StepTemplate template = null;
            Step step = null;
            StringBuilder characters;
            String text;
            String title;
            Location location;
            Map<String, ArrayList<String>> keywords = null;
            String terms = null;
            ArrayList<TableCell> table_row = null;
            TableCell table_cell = null;
            StepMatchInfo match_info = null;
            SyntaxError syntax_error = null;
            ArrayList<String> files = null;
            EvalException eval_exception = null;

            /**
             * The stream being parsed; when it is a LoggingInputStream its buffered raw XML is
             * logged after each message and on parse errors.
             */
            InputStream loggingStream = null;
            public MessageHandler(final InputStream stream) {
                loggingStream = stream;
            }

            /**
             * Prefers text captured by a nested "text" element, otherwise the open character
             * buffer, and clears both; for a step, the "text" child sets text on close and the
             * step's close then pops it.
             */
            private String popText()
            {
                String s = text;
                if ((s == null) && characters != null) {
                    s = characters.toString();
                }
                characters = null;
                text = null;
                return s;
            }

            public final void startElement(String uri,
                                           String localName,
                                           String qName,
                                           Attributes attr)
                throws SAXException
            {
                // Any failure while building, such as a missing numeric attribute making
                // Integer.parseInt throw, is wrapped in SAXException and aborts the whole parse of
                // this job's output.
                try {
                    if ("message".equals(qName)) {
                        msg = new Message();
                    } else if ("model".equals(qName)) {
                        // The model's id and source path come from the "id" and "file" attributes.
                        file = new FeatureFile(Integer.parseInt(attr.getValue("id")), Job.this,
                                attr.getValue("file"));
                    } else if ("background".equals(qName)) {
                        background = new Background(feature, Integer.parseInt(attr.getValue("line")),
                                Integer.parseInt(attr.getValue("last")));
                    } else if ("example".equals(qName) || "arguments".equals(qName)) {
                        // Both row kinds start a fresh cell list; the closing element decides
                        // whether it joins the step arguments or the examples.
                        table_row = new ArrayList<TableCell>();
                    } else if ("examples".equals(qName)) {
                        scenario.examples = new Scenario.Examples(Integer.parseInt(attr.getValue("line")),
                                Integer.parseInt(attr.getValue("last")));
                    } else if ("exception".equals(qName)) {
                        eval_exception = new EvalException();
                        characters = new StringBuilder();
                    } else if ("exceptions".equals(qName)) {
                        match_info.exceptions = new ArrayList<>();
                    } else if ("feature".equals(qName)) {
                        // The feature index is the count of features already added to the current
                        // file, so features are numbered 0, 1, 2 in document order.
                        feature = new Feature(file, file.features.size(), Integer.parseInt(attr.getValue("line")),
                                Integer.parseInt(attr.getValue("last")));
                    } else if ("used-files".equals(qName)) {
                        files = new ArrayList<String>();
                    } else if ("location".equals(qName)) {
                        location = new Location(Integer.parseInt(attr.getValue("line")));
                        characters = new StringBuilder();
                    } else if ("matches".equals(qName)) {
                        match_info.matchings = new ArrayList<Location>();
                    } else if ("scenario".equals(qName)) {
                        scenario = new Scenario(feature, feature.scenarios.size(),
                                Integer.parseInt(attr.getValue("line")),
                                Integer.parseInt(attr.getValue("last")));
                    } else if ("step".equals(qName)) {
                        // While a background is open the index counts background steps, otherwise
                        // it counts the open scenario's steps.
                        step = new Step(scenario, background, background != null ? background.steps.size()
                                : scenario.steps.size(), Integer.parseInt(attr.getValue("line")),
                                Integer.parseInt(attr.getValue("last")));
                    } else if ("step-template".equals(qName)) {
                        template = new StepTemplate();
                        characters = new StringBuilder();
                    } else if ("step-match-info".equals(qName)) {
                        match_info = new StepMatchInfo();
                    } else if ("table-cell".equals(qName)) {
                        table_cell = new TableCell(Integer.parseInt(attr.getValue("line")));
                        characters = new StringBuilder();
                    } else if ("title".equals(qName) ||
                            "text".equals(qName) ||
                            "error".equals(qName) ||
                            "error-message".equals(qName) ||
                            "file".equals(qName) ||
                            "match".equals(qName) ||
                            "context".equals(qName) ||
                            "info".equals(qName) ||
                            "preamble".equals(qName) ||
                            "script".equals(qName) ||
                            "term".equals(qName)) {
                        // text is reset so that popText returns this element's buffered content
                        // and not a value left over from an earlier "text" element.
                        characters = new StringBuilder();
                        text = null;
                    } else if ("keywords".equals(qName)) {
                        keywords = new java.util.HashMap<String,ArrayList<String>>();
                        // The language code is stored straight on the open model, so a "keywords"
                        // element is expected inside a "model".
                        file.language_code = attr.getValue("lang");
                    } else if ("terms".equals(qName)) {
                        terms = attr.getValue("name");
                        // The named list starts empty and each following "term" element appends to
                        // it.
                        keywords.put(terms, new ArrayList<String>());
                    } else if ("syntax-error".equals(qName)) {
                        syntax_error = new SyntaxError(Integer.parseInt(attr.getValue("line")));
                    }
                } catch (Exception ex) {
                    throw new SAXException(ex);
                }
            }

            /**
             * SAX may deliver one element's text in several chunks, so they are appended; text
             * outside wanted elements, such as whitespace between tags, is dropped because the
             * buffer is null.
             */
            public final void characters(char[] ch, int start, int length)
                throws SAXException
            {
                if (characters != null) {
                    characters.append(ch, start, length);
                }
            }

            /**
             * Each closing element attaches its finished object to the enclosing one and clears
             * the pointer, so the next element of that kind starts fresh.
             */
            public final void endElement(String uri,
                                         String localName,
                                         String qName)
                throws SAXException
            {
                if ("message".equals(qName)) {
                    flushLogging();
                    // A reply with none of these fields set takes no receiver, so it does not
                    // shift the pairing of later replies with their listeners.
                    if (null != msg.error || null != msg.files || null != msg.model || null != msg.match_info
                            || null != msg.info || null != msg.template) {
                        Receiver rec = null;
                        // The oldest receiver is removed under the callbacks lock, but received is
                        // called after the lock is released so listener code never runs while
                        // holding it.
                        synchronized (callbacks) {
                            if (callbacks.size() > 0) {
                                rec = callbacks.remove(0);
                            } else if (!isFinished()) {
                                Logging.log().severe("Missing listener for message");
                            }
                        }
                        if (rec != null) {
                            rec.received(msg);
                        }
                    }
                    msg = null;
                } else if ("background".equals(qName)) {
                    // The background's title arrives through the shared title field, set by its
                    // "title" child.
                    background.title = title;
                    feature.background = background;
                    background = null;
                    title = null;
                } else if ("arguments".equals(qName)) {
                    if (step.table_arguments == null) {
                        step.table_arguments = new ArrayList<ArrayList<TableCell>>();
                    }
                    step.table_arguments.add(table_row);
                    table_row = null;
                } else if ("error-message".equals(qName)) {
                    // An error message belongs to the open syntax error if there is one, otherwise
                    // to the open evaluation exception.
                    if (syntax_error != null) {
                        syntax_error.message = popText();
                    } else {
                        eval_exception.message = popText();
                    }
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
                    // Read straight from the buffer, not through popText, and the buffer is closed
                    // so later text is not collected into it.
                    files.add(characters.toString());
                    characters = null;
                } else if ("used-files".equals(qName)) {
                    msg.files = files;
                    files = null;
                } else if ("keywords".equals(qName)) {
                    file.keywords = keywords;
                    keywords = null;
                } else if ("location".equals(qName)) {
                    location.source = popText();
                    // A location inside an open exception becomes that exception's location;
                    // otherwise it is added to the match list.
                    if (eval_exception != null) {
                        eval_exception.location = location;
                    } else {
                        match_info.matchings.add(location);
                    }
                    location = null;
                } else if ("model".equals(qName)) {
                    msg.model = file;
                    file = null;
                } else if ("preamble".equals(qName)) {
                    template.preamble = popText();
                } else if ("scenario".equals(qName)) {
                    scenario.title = title;
                    feature.scenarios.add(scenario);
                    scenario = null;
                    title = null;
                } else if ("script".equals(qName)) {
                    template.script = popText();
                } else if ("step".equals(qName)) {
                    step.text = popText();
                    if (background != null) {
                        background.steps.add(step);
                    } else {
                        scenario.steps.add(step);
                    }
                    step = null;
                } else if ("step-template".equals(qName)) {
                    msg.template = template;
                    template = null;
                } else if ("step-match-info".equals(qName)) {
                    msg.match_info = match_info;
                    match_info = null;
                } else if ("table-cell".equals(qName)) {
                    table_cell.text = characters.toString();
                    table_row.add(table_cell);
                    table_cell = null;
                    characters = null;
                } else if ("term".equals(qName)) {
                    keywords.get(terms).add(popText());
                } else if ("text".equals(qName)) {
                    text = characters.toString();
                } else if ("title".equals(qName)) {
                    // With no scenario or background open the title belongs to the feature and is
                    // set at once; otherwise it waits in title until the enclosing element closes.
                    if (scenario == null && background == null) {
                        feature.title = characters.toString();
                    } else {
                        title = characters.toString();
                    }
                } else if ("context".equals(qName)) {
                    syntax_error.context = popText();
                } else if ("info".equals(qName)) {
                    msg.info = popText();
                } else if ("syntax-error".equals(qName)) {
                    file.syntax_error = syntax_error;
                    syntax_error = null;
                } else if ("error".equals(qName)) {
                    // An error inside an open model is recorded on that file, otherwise it becomes
                    // the reply's error text.
                    if (file != null) {
                        file.addError(popText());
                    } else {
                        msg.error = popText();
                    }
                }
            }

            /**
             * Parse errors are logged only while the job is not finished, because destroy closes
             * the stream under the parser and errors after that are expected.
             */
            public final void error(SAXParseException e) throws SAXException
            {
                if (!isFinished()) {
                    Logging.logException("Parse error from scripthelper xml", e);
                    flushLogging();
                }
            }

            private final void flushLogging() {
                if (loggingStream instanceof LoggingInputStream) {
                    ((LoggingInputStream)loggingStream).flushBuffer();
                }
            }

            public final void fatalError(SAXParseException e) throws SAXException
            {
                if (!isFinished()) {
                    Logging.logException("Fatal parse error from scripthelper xml", e);
                    flushLogging();
                }
            }
        };

        /**
         * Copies every byte read from the helper's stdout into a growable buffer, so the raw XML
         * of a reply can be logged once the reply has been parsed.
         */
        class LoggingInputStream extends FilterInputStream {
            private final static int SIZE = 1024 * 64;
            ByteBuffer buffer = ByteBuffer.allocate(SIZE);
            boolean inRead = false;

            /**
             * The buffer is reallocated whenever it holds data, so it is emptied even when debug
             * logging is off; bytes are decoded with the platform default charset.
             */
            public void flushBuffer() {
                if (buffer.position() != 0) {
                    logWhenEnabled(String.format("Scripthelper XML: %s", new String(buffer.array(), 0, buffer.position())));
                    buffer = ByteBuffer.allocate(SIZE);
                }
            }

            public LoggingInputStream(InputStream realStream) throws IOException {
                super(realStream);
            }

            private void increaseBufferIfNecessary(int cnt) {
                // Grows until more than cnt bytes remain; with capacity 65536, position 65000 and
                // cnt 1000 only 536 remain, so the new capacity is 65536 + 1000 + 16384 = 82920
                // with 17920 free.
                while (cnt >= buffer.remaining()) {
                    ByteBuffer newbuf = ByteBuffer.allocate(buffer.capacity() + cnt + 16 * 1024);
                    newbuf.put(buffer.array(), 0, buffer.position());
                    buffer = newbuf;
                }
            }

            private void addToBuffer(final byte[] data, final int off, final int len) {
                if (inRead) {
                    // don't recursively buffer when we already do read
                    // the buffer
                    return;
                }
                inRead = true;
                increaseBufferIfNecessary(len);
                buffer.put(data, off, len);
                inRead = false;
            }

            @Override
            public int read() throws IOException {
                // End of stream, -1, is returned without being recorded.
                final int c = super.read();
                if (c != -1) {
                    addToBuffer(new byte[] { (byte)c }, 0, 1);
                }
                return c;
            }

            @Override
            public int read(final byte[] b) throws IOException {
                final int ret = super.read(b);
                if (ret != -1) {
                    addToBuffer(b, 0, ret);
                }
                return ret;
            }

            @Override
            public int read(final byte[] b, final int off, final int len) throws IOException {
                final int ret = super.read(b, off, len);
                if (ret != -1) {
                    addToBuffer(b, off, ret);
                }
                return ret;
            }

            /**
             * Logs whatever is still buffered and then drops the buffer, so a second close does
             * nothing more.
             */
            @Override
            public synchronized void close() throws IOException {
                super.close();
                if (buffer != null) {
                    flushBuffer();
                    buffer = null;
                }
            }
        }

        /**
         * Read and written only while holding the commands lock.
         */
        int state = STARTING;
        /**
         * Joined by waitForExit; it ends when the helper's stderr closes or the job finishes.
         */
        Thread error_watcher;
        private Process process;
        private OutputStream in;
        private InputStream out;
        private InputStream err;
        /**
         * Pending command strings in send order; this list is also the monitor guarding state and
         * the one the writer waits on.
         */
        private ArrayList<String> commands = new ArrayList<String>();

        void markFinished()
        {
            // notifyAll wakes the writer thread so it sees FINISHED and leaves its loop.
            synchronized (commands) {
                state = FINISHED;
                commands.notifyAll();
            }
        }

        void setState(int nstate)
        {
            synchronized (commands) {
                // Backward moves are ignored, so setState(RUNNING) after a destroy during startup
                // leaves the job FINISHED.
                if (nstate >= state) {
                    state = nstate;
                }
            }
        }

        boolean isFinished()
        {
            boolean z;
            synchronized (process_job.commands) {
                z = FINISHED == state;
            }
            return z;
        }

        /**
         * Can be reached from the stderr watcher, the writer and the job thread; the lock and the
         * null check make every call after the first return early.
         */
        private void destroy()
        {
            markFinished();

            synchronized (this) {
                if (process == null) {
                    return;
                }
                // Closing the pipes unblocks the other threads' pending reads and writes; each
                // close is tried separately so one failure does not skip the rest.
                try {
                    in.close();
                } catch (Exception ex) {
                    // nop null pointers
                }
                try {
                    out.close();
                } catch (Exception ex) {
                    // nop null pointers
                }
                try {
                    err.close();
                } catch (Exception ex) {
                    // nop null pointers
                }
                try {
                    process.destroy();
                } catch (Exception ex) {
                    Logging.logException("Error killing scripthelper process", ex);
                }
                in = null;
                out = null;
                err = null;
                process = null;
            }
        }

        /**
         * Order matters: start the process, start the stderr and writer threads, mark RUNNING,
         * then parse stdout on this thread until it ends, and finally destroy and cancel.
         */
        public void run()
        {
            try {
                synchronized (this) {
                    process = Runtime.getRuntime().exec(binary);
                    out = new LoggingInputStream(process.getInputStream());
                    err = process.getErrorStream();
                    in = process.getOutputStream();
                }
            } catch (IOException ie) {
                // When the process cannot start, the job is finished at once and any listeners
                // already queued receive the cancel error.
                destroy();
                cancelCallbacks();
                return;
            }

            // Reads stderr in chunks of up to 512 bytes and logs each as a severe error; end of
            // stream, a finished job or a read failure stops it, and it then destroys the job.
            error_watcher = new Thread(new Runnable() {
                public void run()
                {
                    byte[] buf = new byte[512];
                    try {
                        for (;;) {
                            synchronized (commands) {
                                if (FINISHED == state) {
                                    break;
                                }
                            }
                            int nr = err.read(buf, 0, 512);
                            if (nr < 0) {
                                break;
                            }
                            Logging.log().severe(String.format("Error received from scripthelper: '%s'", new String(buf, 0, nr, "UTF-8")));
                        }
                    } catch (IOException ie) {
                        Logging.logException("Failed to read stderr from scripthelper", ie);
                    }
                    destroy();
                }
            });
            error_watcher.setDaemon(true);
            error_watcher.start();

            // Sends queued commands as UTF-8 in order; the write happens outside the lock so a
            // slow pipe never blocks addCommand.
            Thread writer = new Thread(new Runnable() {
                public void run()
                {
                    try {
                        for (;;) {
                            String cmd = null;
                            synchronized (commands) {
                                if (FINISHED == state) {
                                    break;
                                }
                                if (!commands.isEmpty()) {
                                    cmd = commands.remove(0);
                                }
                            }

                            if (null != cmd) {
                                logWhenEnabled(String.format("Sending scripthelper command '%s'", cmd));
                                in.write(cmd.getBytes("UTF-8"));
                                in.flush();
                            } else {
                                // The list and state are checked again under the lock, so a command
                                // or markFinished arriving after the check above is not missed.
                                synchronized (commands) {
                                    if (commands.isEmpty() && FINISHED != state) {
                                        try {
                                            commands.wait();
                                        } catch (InterruptedException iex) {}
                                    }
                                }
                            }
                        }
                    } catch (IOException ie) {
                        if (!isFinished()) {
                            Logging.log().severe("ScriptHelper write channel broken " + ie);
                        }
                    }
                    destroy();
                }
            });
            writer.setDaemon(true);
            writer.start();

            // Marked only after both helper threads are started; waitForExit refuses to wait
            // before this point.
            setState(RUNNING);

            try {
                // External general and parameter entities are turned off, so the parser does not
                // fetch any entity content from outside the stream.
                SAXParserFactory factory = javax.xml.parsers.SAXParserFactory.newInstance();
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.newSAXParser().
                    parse(out, new MessageHandler(out));
            } catch (Exception ex) {
                // Once the job is finished, failures here come from streams closed by destroy and
                // are not logged.
                synchronized (commands) {
                    if (!isFinished()) {
                        Logging.logException("Parsing scripthelper output", ex);
                    }
                }
            }
            destroy();

            cancelCallbacks();
        }

        /**
         * Delivers one shared cancel message to every receiver still waiting, oldest first, taking
         * each under the lock and calling it outside.
         */
        private void cancelCallbacks()
        {
            Message msg = new Message();
            msg.error = "Canceled - process destroyed";
            while (true) {
                Receiver rec = null;
                synchronized (callbacks) {
                    if (callbacks.size() > 0) {
                        rec = callbacks.remove(0);
                    }
                }

                if (null == rec) {
                    break;
                }
                rec.received(msg);
            }
        }

        void addCommand(String cmd) throws IOException
        {
            synchronized (commands) {
                // A finished job refuses commands, while a job that is still starting accepts them
                // and holds them until the writer runs.
                if (state == FINISHED) {
                    throw new IOException("No channel to scripthelper");
                }

                commands.add(cmd.toString());
                commands.notifyAll();
            }
        }
    };

    /**
     * The old job is only marked finished, which stops its writer and makes further commands to it
     * fail; a new job then starts its own process on a new daemon thread and returns before that
     * process is up.
     */
    public void restart()
    {
        if (null != process_job) {
            process_job.markFinished();
        }

        process_job = new Job();
        Thread t = new Thread(process_job);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Runs queued tasks one at a time in queue order on a single daemon thread, so listener
     * callbacks routed through it never overlap.
     */
    public static class DefaultSynchronizer implements ThreadSynchronizer
    {
        private static DefaultSynchronizer self = null;
        private ArrayList<Runnable> queue = new ArrayList<Runnable>();

        DefaultSynchronizer()
        {
            Thread t = new Thread(new Runnable() {
                public void run()
                {
                    for (;;) {
                        Runnable r = null;
                        synchronized (queue) {
                            if (queue.size() > 0) {
                                r = queue.remove(0);
                            }
                        }

                        if (null == r) {
                            synchronized (queue) {
                                if (queue.size() == 0) {
                                    try {
                                        // Waits only after checking under the lock that the queue
                                        // is still empty, so a task added between the two checks
                                        // is not missed.
                                        queue.wait();
                                    } catch (InterruptedException iex) {
                                    }
                                }
                            }
                        } else {
                            r.run();
                        }
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        };

        /**
         * Creates the shared instance and its thread on first use and returns the same object
         * afterwards.
         */
        public static DefaultSynchronizer instance()
        {
            if (null == self) {
                self = new DefaultSynchronizer();
            }
            return self;
        }

        /**
         * Returns itself, so the non-null check made when a Receiver is created always passes.
         */
        public Object getThreadObject()
        {
            return this;
        }

        /**
         * The thread object is ignored; the task is appended and the worker is woken.
         */
        public void run(Object thread_obj, Runnable run)
        {
            synchronized (queue) {
                queue.add(run);
                queue.notifyAll();
            }
        }
    };

    /**
     * getThreadObject is called on the thread that makes a request and must not return null; run
     * later gets that object back with the listener task to execute.
     */
    public interface ThreadSynchronizer
    {
        Object getThreadObject();

        void run(Object thread_object, Runnable runnable);
    };

    /**
     * Puts each frame on its own line, prefixed with a tab and "at".
     */
    private static String getFormattedStackTrace(final StackTraceElement[] trace) {
        final StringBuffer buf = new StringBuffer();
        for (final StackTraceElement traceElement : trace) {
            buf.append("\tat " + traceElement + "\n");
        }
        return buf.toString();
    }

    // Same behaviour as java.util.Arrays.copyOfRange(...)
    private static <T> T[] copyOfRange(T[] original, int from, int to) {
        // The copy's length is to minus from, and positions past the original's end stay null; a
        // length-10 array with from 2 and to 10 yields its last 8 elements.
        Class<? extends T[]> newType = (Class<? extends T[]>)original.getClass();
        int newLength = to - from;
        if (newLength < 0)
            throw new IllegalArgumentException(from + " > " + to);
        // A plain Object array is created directly; any other array type gets a new array of the
        // same component type through reflection.
        T[] copy = ((Object)newType == (Object)Object[].class)
            ? (T[]) new Object[newLength]
            : (T[]) Array.newInstance(newType.getComponentType(), newLength);
        System.arraycopy(original, from, copy, 0,
                         Math.min(original.length - from, newLength));
        return copy;
    }

    private static void logWhenEnabled(final String msg) {
        // The system property is read on every call, so setting it to "true" at run time turns the
        // finest-level debug output on without a restart.
        if (System.getProperty("com.cyvafen.squish.ScriptHelperDebug", "false").equals("true")) {
            Logging.log().finest(msg);
        }
    }

    private static void logWithStackTrace(final String msg) {
        final StackTraceElement[] wholeTrace = Thread.currentThread().getStackTrace();
        // Two leading frames are skipped, which on common JVMs are getStackTrace and this method,
        // so the logged trace starts at the caller.
        final String trace = getFormattedStackTrace(copyOfRange(wholeTrace, 2, wholeTrace.length));
        logWhenEnabled(String.format("%s:\n%s", msg, trace));
    }

    public ScriptHelper(String executable, ThreadSynchronizer syn) throws IOException
    {
        logWithStackTrace("Creating ScriptHelper");
        binary = executable;
        synchronizer = syn == null ? DefaultSynchronizer.instance() : syn;
        // The helper process is launched at once, on a background thread, by restart.
        restart();
    }

    /**
     * The Receiver is created here on the calling thread, and callers add it before queuing their
     * command so it is waiting when the matching reply arrives.
     */
    private void addListener(Messenger mgr) {
        synchronized (process_job.callbacks) {
            process_job.callbacks.add(new Receiver(synchronizer, mgr));
        }
    }

    /**
     * Marker type that each request's own listener interface extends.
     */
    public interface Listener
    {};

    public interface ParseFeatureListener extends Listener
    {
        void featureParsed(FeatureFile model);
        void featureParseError(String error);
    }

    /**
     * Sends "parseFeatureFile", the escaped path and, when content is given, its line count
     * followed by the content; "a\nb" becomes "a\nb\n" with count 2, and an empty string becomes
     * one newline with count 1.
     */
    public void parseFeature(final String file, String content, ParseFeatureListener listener)
        throws IOException
    {
        logWithStackTrace(String.format("Parsing feature file %s", file));
        addListener(new Messenger(listener) {
            public void run()
            {
                ParseFeatureListener pfr = (ParseFeatureListener)receiver;
                // A reply carrying a model counts as success; any other reply is reported with its
                // error text.
                if (message.model != null) {
                    pfr.featureParsed(message.model);
                } else {
                    pfr.featureParseError(message.error);
                }
            }
        });
        StringBuilder buf = new StringBuilder();
        buf.append("parseFeatureFile ").append(escapeCommandArgument(file));
        if (content != null) {
            if (content.length() == 0 || content.charAt(content.length() - 1) != '\n') {
                content = content + '\n';
            }
            int lines = 0;
            for (int i = 0; i < content.length(); i++) {
                if (content.charAt(i) == '\n') {
                    ++lines;
                }
            }
            buf.append(" " + lines);
        }
        buf.append('\n');
        if (content != null) {
            buf.append(content);
        }
        process_job.addCommand(buf.toString());
    }

    public interface DryRunListener extends Listener
    {
        void scriptsRan();
        void scriptsRunError(String error);
    }

    /**
     * Success is signalled by an "info" element in the reply; otherwise the reply's error is
     * passed on.
     */
    public void dryRunScripts(FeatureFile file, DryRunListener listener) throws IOException
    {
        addListener(new Messenger(listener) {
            public void run()
            {
                if (receiver == null) {
                    return;
                }
                DryRunListener pfr = (DryRunListener)receiver;
                if (message.info != null) {
                    pfr.scriptsRan();
                } else {
                    pfr.scriptsRunError(message.error);
                }
            }
        });
        process_job.addCommand("dryRunScripts " + file.id + '\n');
    }

    private static String escapeCommandArgument(String commandArgument) {
        // Backslashes are doubled before spaces are escaped, so the backslashes added for spaces
        // are not doubled again; "a b\c" becomes "a\ b\\c", and a newline becomes backslash n.
        return commandArgument.replace("\\", "\\\\").replace(" ", "\\ ").replace("\n", "\\n");
    }

    public void freeFeatureModel(FeatureFile file) throws IOException
    {
        logWithStackTrace(String.format("Freeing feature file %s", file.id));
        // A model from an earlier job is skipped silently, because its process no longer holds it.
        if (file.creator != process_job) {
            return;
        }
        // A listener that does nothing is still queued so that the reply to this command takes its
        // slot and later replies stay paired with their own listeners.
        addListener(new Messenger(new Listener() {}) {
            public void run()
            {
            }
        });
        process_job.addCommand("freeFeatureModel " + file.id + '\n');
    }

    public interface MatchingStepsListener extends Listener
    {
        void matchingStepsFound(StepMatchInfo step_info);
        void matchingStepsError(String error);
    }

    public void stepImplementationsMatching(Step step, MatchingStepsListener listener)
        throws IOException
    {
        logWithStackTrace(String.format("Finding indices for step (for implementations): '%s' (%d)", step.text, step.index));
        Feature feature;
        int scenario;
        // Background steps are sent with scenario -1; otherwise the owning scenario's index is
        // sent, together with the file id, feature index and step index.
        if (step.background != null) {
            feature = step.background.feature;
            scenario = -1;
        } else {
            feature = step.scenario.feature;
            scenario = step.scenario.index;
        }

        // Models built by an earlier job are refused, since their ids belong to a process that is
        // gone.
        if (feature.feature_file.creator != process_job) {
            throw new IOException("Invalid FeatureFile reference - associated process terminated");
        }

        logWithStackTrace(String.format("Fetching implementation locations for step: '%s' (%d %d %d %d)", step.text, feature.feature_file.id, feature.index, scenario, step.index));
        addListener(new Messenger(listener) {
            public void run()
            {
                MatchingStepsListener msr = (MatchingStepsListener)receiver;
                if (message.match_info != null) {
                    msr.matchingStepsFound(message.match_info);
                } else {
                    msr.matchingStepsError(message.error);
                }
            }
        });
        // Background step 0 of feature 1 in file 7 produces "stepImplementationsMatching 7 1 -1
        // 0".
        process_job.addCommand("stepImplementationsMatching " + feature.feature_file.id + ' ' + feature.index + ' ' + scenario + ' ' + step.index + '\n');
    }

    public interface StepTemplateListener extends Listener
    {
        void stepTemplateCode(StepTemplate template);
        void stepTemplateError(String error);
    }

    public void stepImplementationTemplate(Step step, String lang, StepTemplateListener listener)
        throws IOException
    {
        logWithStackTrace(String.format("Finding indices for step (for templates): '%s' (%d)", step.text, step.index));
        Feature feature;
        int scenario;
        if (step.background != null) {
            feature = step.background.feature;
            scenario = -1;
        } else {
            feature = step.scenario.feature;
            scenario = step.scenario.index;
        }

        // Same addressing and stale-model check as stepImplementationsMatching, with the language
        // sent escaped as a final argument.
        if (feature.feature_file.creator != process_job) {
            throw new IOException("Invalid FeatureFile reference - associated process terminated");
        }

        logWithStackTrace(String.format("Fetching template for step: '%s' (%d %d %d %d)", step.text, feature.feature_file.id, feature.index, scenario, step.index));
        addListener(new Messenger(listener) {
            public void run()
            {
                StepTemplateListener msr = (StepTemplateListener)receiver;
                if (message.template != null) {
                    msr.stepTemplateCode(message.template);
                } else {
                    msr.stepTemplateError(message.error);
                }
            }
        });
        process_job.addCommand("stepImplementationTemplate " + feature.feature_file.id + ' ' + feature.index + ' ' + scenario + ' ' + step.index + ' ' + escapeCommandArgument(lang) + '\n');
    }

    public interface UsedFilesListener extends Listener
    {
        void filesUsed(String[] files);
        void fileUseError(String error);
    }

    /**
     * The helper's file list is handed to the listener as an array, in the order the "file"
     * elements arrived.
     */
    public void usedFiles(FeatureFile file, UsedFilesListener listener)
        throws IOException
    {
        logWithStackTrace(String.format("fetching used files for: %d", file.id));
        if (file.creator != process_job) {
            throw new IOException("Invalid FeatureFile reference - associated process terminated");
        }

        addListener(new Messenger(listener) {
            public void run()
            {
                UsedFilesListener uf = (UsedFilesListener)receiver;
                if (message.files != null) {
                    uf.filesUsed(message.files.toArray(new String[message.files.size()]));
                } else {
                    uf.fileUseError(message.error);
                }
            }
        });
        process_job.addCommand("usedScriptFiles " + file.id + '\n');
    }

    public void quit()
        throws IOException
    {
        logWithStackTrace("Exiting");
        // No listener is queued for this command.
        process_job.addCommand("q\n");
    }

    public void waitForExit()
        throws InterruptedException
    {
        synchronized (process_job.commands) {
            // FINISHED is numerically above RUNNING, so a job that has already ended passes this
            // check as well.
            if (process_job.state < Job.RUNNING) {
                throw new IllegalStateException("Process not running yet");
            }
        }
        // Waiting ends when the stderr watcher thread stops, which happens when the helper's
        // stderr closes or the job is finished.
        if (process_job.error_watcher != null) {
            process_job.error_watcher.join();
        }
    }
};
