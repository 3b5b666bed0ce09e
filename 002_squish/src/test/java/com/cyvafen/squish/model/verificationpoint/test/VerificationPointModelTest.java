/*
 * Unit tests for VerificationPointModel. They load verification point XML from in-memory streams,
 * build verifications directly or through anonymous parser delegates, and check what the model
 * writes back. setUp gives each test a fresh model. A recording listener captures add and remove
 * callbacks, so their order and the last-removal flag can be compared as plain lists. Output is
 * checked in one of two ways: the written bytes are decoded as UTF-8 and compared exactly, or both
 * the expected and the actual XML are parsed into DOM documents and their root elements are
 * compared. Other tests cover equality and hashing of property verifications, how load wraps parse
 * and stream errors, version handling, and in-place changes to expected values, screenshots and
 * tables.
 */
package com.cyvafen.squish.model.verificationpoint.test;

import com.cyvafen.squish.internal.runner.testresult.tablediff.RowInsertion;
import com.cyvafen.squish.internal.runner.testresult.tablediff.TableDiffModel;
import com.cyvafen.squish.internal.verificationpoint.Cell;
import com.cyvafen.squish.internal.verificationpoint.ObjectPropertiesVerification;
import com.cyvafen.squish.internal.verificationpoint.ScreenshotVerification;
import com.cyvafen.squish.internal.verificationpoint.Table;
import com.cyvafen.squish.internal.verificationpoint.TableVerification;
import com.cyvafen.squish.internal.verificationpoint.TableVerificationRow;
import com.cyvafen.squish.internal.verificationpoint.VerificationPointModel;
import com.cyvafen.squish.internal.verificationpoint.parser.ObjectPropertyVerificationDelegate;
import com.cyvafen.squish.internal.verificationpoint.parser.ScreenshotVerificationDelegate;
import com.cyvafen.squish.internal.verificationpoint.parser.TableVerificationDelegate;
import com.cyvafen.squish.model.spy.Algorithm;
import com.cyvafen.squish.model.spy.MaskRectangle;
import com.cyvafen.squish.model.spy.Parameter;
import com.cyvafen.squish.model.spy.SpyObjectProperty;
import com.cyvafen.squish.model.verificationpoint.IObjectPropertiesVerification;
import com.cyvafen.squish.model.verificationpoint.IVPListener;
import com.cyvafen.squish.model.verificationpoint.IVerification;
import com.cyvafen.squish.model.verificationpoint.VPType;
import com.cyvafen.squish.model.verificationpoint.VerificationPointParseException;
import com.cyvafen.squish.test.util.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import junit.framework.TestCase;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * As a JUnit 3 TestCase, each public method whose name starts with test runs on its own, with
 * setUp before it and tearDown after it.
 */
public class VerificationPointModelTest extends TestCase {

    /**
     * Replaced before every test and cleared after it. Tests that declare a local variable named
     * model hide this field and leave it unused.
     */
    VerificationPointModel model;

    @Override
    protected void setUp() throws Exception {
        // A new instance per test means verifications and listeners added by one test never reach
        // the next.
        model = new VerificationPointModel();
    }

    public void testXfailSettingRead()
        throws ParserConfigurationException,
        SAXException,
        IOException,
        VerificationPointParseException {

        // One ObjectProperties verification for object :fooObjName, marked xfail="true", with its
        // expected value held in a CDATA section.
        String vp =
            "<!DOCTYPE VerificationPoint>" +
            "<VerificationPoint type=\"ObjectProperties\" >" +
            "<Description>42</Description>" +
            "<Verification property=\"text\" xfail=\"true\" valueType=\"Value\" type=\"QString\" object=\":fooObjName\" ><![CDATA[12.00]]></Verification>" +
            "</VerificationPoint>";

        VerificationPointModel model = new VerificationPointModel();

        // load parses the whole stream, and getVerifications() then returns a map keyed by each
        // Verification element's object attribute.
        model.load(new ByteArrayInputStream(vp.getBytes()));

        // The document has exactly one Verification element, so the collection under :fooObjName
        // holds one entry and the first item from its iterator is that verification.
        IVerification verification = model.getVerifications().get(
            ":fooObjName").iterator().next();
        IObjectPropertiesVerification opVerification =
            (IObjectPropertiesVerification) verification;

        // The xfail attribute must come back through isExpectedFailure on the property
        // verification interface.
        assertEquals(true,
            opVerification.isExpectedFailure());
    }

    public void testObjectPropertiesVPRead()
        throws ParserConfigurationException,
        SAXException,
        IOException,
        VerificationPointParseException {

        String vp =
            "<!DOCTYPE VerificationPoint>" +
            "<VerificationPoint type=\"ObjectProperties\" >" +
            "<Description>42</Description>" +
            "<Verification property=\"text\" xfail=\"true\" valueType=\"Value\" type=\"QString\" object=\":fooObjName\" ><![CDATA[12.00]]></Verification>" +
            "</VerificationPoint>";

        VerificationPointModel model = new VerificationPointModel();

        model.load(new ByteArrayInputStream(vp.getBytes()));

        // The type attribute ObjectProperties maps to VPType.ObjectPropertiesVP, and getObjects
        // returns the set of distinct object names, here only :fooObjName.
        assertEquals(VPType.ObjectPropertiesVP, model.getType());
        assertEquals(
            new HashSet<String>(Arrays.asList(new String[] {":fooObjName"})),
            model.getObjects());
        assertEquals("42", model.getDescription());
        assertTrue(model.hasVerifications());
        // Both the general and the per-object hasVerifications forms must see the loaded entry.
        assertTrue(model.hasVerifications(":fooObjName"));
        assertFalse(model.getVerifications(":fooObjName").isEmpty());

        IVerification verification = model.getVerifications().get(
            ":fooObjName").iterator().next();
        IObjectPropertiesVerification opVerification =
            (IObjectPropertiesVerification) verification;
        // Each XML attribute is checked against its getter: property to getPropertyName, the CDATA
        // text to getExpectedValue, object to getObjectName, type to getType, valueType to
        // getValueType.
        assertTrue(opVerification.isExpectedFailure());
        assertEquals("text", opVerification.getPropertyName());
        assertEquals("12.00", opVerification.getExpectedValue());
        assertEquals(":fooObjName", opVerification.getObjectName());
        assertEquals("QString", opVerification.getType());
        assertEquals("Value", opVerification.getValueType());

        // Rebuilt from the loaded values. The constructor takes object name, value type, property
        // name and type in that order, so the copy should match the loaded verification field for
        // field.
        ObjectPropertiesVerification expected =
            new ObjectPropertiesVerification(opVerification.getObjectName(),
                                             opVerification.getValueType(),
                                             opVerification.getPropertyName(),
                                             opVerification.getType());
        expected.setExpectedFailure(opVerification.isExpectedFailure());
        expected.setExpectedValue(opVerification.getExpectedValue());

        // Two verifications with every field null. They exercise null handling in equals and
        // hashCode.
        ObjectPropertiesVerification nullVP =
            new ObjectPropertiesVerification(null, null, null, null);
        nullVP.setExpectedValue(null);

        ObjectPropertiesVerification nullVP2 =
            new ObjectPropertiesVerification(null, null, null, null);
        nullVP2.setExpectedValue(null);

        // Comparing with an object of another type must return false rather than throw.
        assertFalse(opVerification.equals(""));
        // A copy with equal fields must hash the same and print the same. The all-null instance
        // must hash differently from the loaded one.
        assertEquals(expected.hashCode(), opVerification.hashCode());
        assertFalse(nullVP.hashCode() == opVerification.hashCode());
        assertEquals(expected.toString(), opVerification.toString());

        // Both objects flip their flag together, so they still agree on it. The checks that follow
        // confirm that toString and equals still match after the change.
        expected.setExpectedFailure(!expected.isExpectedFailure());
        opVerification.setExpectedFailure(!opVerification.isExpectedFailure());

        assertEquals(expected.toString(), opVerification.toString());
        assertEquals(expected, opVerification);
        assertEquals(opVerification, opVerification);

        // Each pair below fills a different mix of constructor fields and leaves the rest null.
        // Every pair must equal its twin and must not equal the loaded verification, which checks
        // null-safe comparison field by field.
        assertFalse(nullVP.equals(opVerification));
        assertTrue(nullVP.equals(nullVP2));
        nullVP = new ObjectPropertiesVerification("1", null, null, null);
        nullVP2 = new ObjectPropertiesVerification("1", null, null, null);
        assertFalse(nullVP.equals(opVerification));
        assertTrue(nullVP.equals(nullVP2));
        nullVP = new ObjectPropertiesVerification("1", "2", null, null);
        nullVP2 = new ObjectPropertiesVerification("1", "2", null, null);
        assertFalse(nullVP.equals(opVerification));
        assertTrue(nullVP.equals(nullVP2));
        nullVP = new ObjectPropertiesVerification("1", "2", "3", null);
        nullVP2 = new ObjectPropertiesVerification("1", "2", "3", null);
        assertFalse(nullVP.equals(opVerification));
        assertTrue(nullVP.equals(nullVP2));
        nullVP = new ObjectPropertiesVerification("1", null, "3", null);
        nullVP2 = new ObjectPropertiesVerification("1", null, "3", null);
        assertFalse(nullVP.equals(opVerification));
        assertTrue(nullVP.equals(nullVP2));
        nullVP = new ObjectPropertiesVerification("1", "2", "3", "4");
        nullVP2 = new ObjectPropertiesVerification("1", "2", "3", "4");
        assertFalse(nullVP.equals(opVerification));
        assertTrue(nullVP.equals(nullVP2));
        // Here the expected value is also set to null explicitly on both sides, alongside four
        // filled constructor fields.
        nullVP = new ObjectPropertiesVerification("1", "2", "3", "4");
        nullVP.setExpectedValue(null);
        nullVP2 = new ObjectPropertiesVerification("1", "2", "3", "4");
        nullVP2.setExpectedValue(null);
        assertFalse(nullVP.equals(opVerification));
        assertTrue(nullVP.equals(nullVP2));
    }

    /**
     * The assertions sit inside catch blocks, so they only check the cause of whatever exception
     * load raises for each bad input.
     */
    public void testReadException() {
        // A DOCTYPE with no root element cannot be parsed. load is expected to wrap the resulting
        // SAXException as the cause of its own exception.
        String vp =
            "<!DOCTYPE VerificationPoint>";
        VerificationPointModel model = new VerificationPointModel();
        try {
            model.load(new ByteArrayInputStream(vp.getBytes()));
        } catch (VerificationPointParseException e) {
            assertNotNull(e.getCause());
            assertTrue(e.getCause() instanceof SAXException);
        }

        try {
            // Every read on this stream throws, so load must surface that IOException as the
            // cause, with its message unchanged.
            model.load(new InputStream() {
                @Override
                public int read() throws IOException {
                    throw new IOException("DummyStream");
                }
            });
        } catch (VerificationPointParseException e) {
            assertNotNull(e.getCause());
            assertTrue(e.getCause() instanceof IOException);
            assertEquals("DummyStream", e.getCause().getMessage());
        }
    }

    /**
     * Records one removedVerification callback so that a list of expected removals can be compared
     * with what the listener received.
     */
    private class RemovedVerificationInfo {

        /**
         * The listener's third argument. In testListeners it is true only when the object has no
         * verifications left after the removal.
         */
        public boolean last;
        public String objName;
        public IVerification v;

        public RemovedVerificationInfo(String objName, IVerification v, boolean last) {
            this.objName = objName;
            this.v = v;
            this.last = last;
        }

        @Override
        public boolean equals(Object obj) {
            // Compares the object name, the flag and the verification, each null-safely. Anything
            // that is not a RemovedVerificationInfo falls back to identity comparison.
            if (obj instanceof RemovedVerificationInfo && obj != null) {
                RemovedVerificationInfo other = (RemovedVerificationInfo)obj;
                return ((objName == null) ? other.objName == null : objName.equals(other.objName))
                    && last == other.last
                    && ((v == null) ? other.v == null : v.equals(other.v));
            } else {
                return super.equals(obj);
            }
        }

        @Override
        public String toString() {
            // Gives readable assertEquals failure messages when removal lists differ.
            return objName + " - " + v.toString() + " - " + last;
        }

    }

    /**
     * Appends every callback to public lists, in arrival order, for the test to inspect.
     */
    private class TestingIVPListener implements IVPListener {

        public List<IVerification> addedVerifications = new ArrayList<IVerification>();
        public List<RemovedVerificationInfo> removedVerifications = new ArrayList<RemovedVerificationInfo>();

        @Override
        public void addedVerification(IVerification v) {
            addedVerifications.add(v);
        }

        @Override
        public void removedVerification(String objName, IVerification v,
                boolean last) {
            removedVerifications.add(new RemovedVerificationInfo(objName, v, last));
        }

    }

    /**
     * Covers listener notification for adds, removals by property and deletions by instance, and
     * checks that no notification arrives after the listener is removed.
     */
    public void testListeners() throws Exception {
        TestingIVPListener l = new TestingIVPListener();
        model.addListener(l);
        List<IVerification> tobeadded = new ArrayList<IVerification>();
        // Two property verifications on object abc, one for name and one for name.key, plus a
        // screenshot on obj and a table on dummy.
        tobeadded.add(new ObjectPropertiesVerification("abc", "QString", "name", "Value"));
        tobeadded.add(new ObjectPropertiesVerification("abc", "QString", "name.key", "Value"));
        tobeadded.add(new ScreenshotVerification("obj"));
        tobeadded.add(new TableVerification(new Table(), "dummy", false));
        for (IVerification iv : tobeadded) {
            model.addVerification(iv);
        }
        // allVerifications must return all four in insertion order, across the different
        // verification kinds.
        assertEquals(tobeadded, model.allVerifications());
        // Only the property name name is given; the other constructor arguments are null. This
        // object is the key that removeVerification matches against.
        SpyObjectProperty sp = new SpyObjectProperty(null, null, "name", null, false);
        List<RemovedVerificationInfo> toberemoved = new ArrayList<RemovedVerificationInfo>();
        // The first removal for abc takes the verification at index 0. The flag is false because
        // abc still holds the name.key verification.
        toberemoved.add(new RemovedVerificationInfo("abc", tobeadded.get(0), false));
        model.removeVerification("abc", sp);
        assertEquals(toberemoved, l.removedVerifications);
        // A second call with the same property is expected to remove the name.key verification.
        // That leaves abc empty, so the flag is true.
        toberemoved.add(new RemovedVerificationInfo("abc", tobeadded.get(1), true));
        model.removeVerification("abc", sp);
        assertEquals(toberemoved, l.removedVerifications);
        // deleteVerification removes the given instance and reports its object name obj. The flag
        // is true because obj had no other verification.
        model.deleteVerification(tobeadded.get(2));
        toberemoved.add(new RemovedVerificationInfo("obj", tobeadded.get(2), true));
        assertEquals(toberemoved, l.removedVerifications);
        // Once the listener is removed, the added def verification is not recorded, so the count
        // stays at the four earlier adds.
        model.removeListener(l);
        model.addVerification(new ObjectPropertiesVerification("def", "QString", "text", "Value"));
        assertEquals(4, l.addedVerifications.size());
    }

    public void testWrite() throws Exception {
        ObjectPropertiesVerification objV =
            new ObjectPropertiesVerification("abc", "QString", "name", "Value");
        model.addVerification(objV);
        ObjectPropertiesVerification objSubPropV =
            new ObjectPropertiesVerification("abc", "QString", "name.subname", "Value");
        model.addVerification(objSubPropV);
        ScreenshotVerification screenV = new ScreenshotVerification("obj");
        screenV.setGrabOptions(2);
        model.addVerification(screenV);
        TableVerification tableV = new TableVerification(new Table(), "dummy", false);
        model.addVerification(tableV);

        // With no type set, the root gets no type attribute and each of the four verifications is
        // written as an empty Verification element, whatever its kind. A fresh model writes
        // version 4.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        model.write(bos);
        assertEquals(
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" +
            "<VerificationPoint version=\"4\">\n" +
            "<Description/>\n" +
            "<Verification/>\n" +
            "<Verification/>\n" +
            "<Verification/>\n" +
            "<Verification/>\n" +
            "</VerificationPoint>\n",
            new String(bos.toByteArray(), "UTF-8"));

        // Once the type is ObjectProperties, only the two property verifications remain, in the
        // order they were added, so a change to the model's storage or sort order breaks this
        // string comparison.
        model.setType(VPType.ObjectPropertiesVP);
        model.deleteVerification(screenV);
        model.deleteVerification(tableV);
        bos = new ByteArrayOutputStream();
        model.write(bos);
        // The constructor's second argument QString appears as valueType and its fourth argument
        // Value appears as type. Both expected values are empty, so each base64EncodedValue
        // element is empty. Attributes appear in alphabetical order in this exact text.
        assertEquals(
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" +
            "<VerificationPoint type=\"ObjectProperties\" version=\"4\">\n" +
            "<Description/>\n" +
            "<Verification object=\"abc\" property=\"name\" type=\"Value\" valueType=\"QString\">\n" +
            "<base64EncodedValue/>\n" +
            "</Verification>\n" +
            "<Verification object=\"abc\" property=\"name.subname\" type=\"Value\" valueType=\"QString\">\n" +
            "<base64EncodedValue/>\n" +
            "</Verification>\n" +
            "</VerificationPoint>\n",
            new String(bos.toByteArray(), "UTF-8"));

        // screenV was deleted in the previous stage and is added again here. The options attribute
        // carries the 2 passed to setGrabOptions, type defaults to PNG without a delegate, and the
        // mask is empty.
        model.setType(VPType.ScreenshotVP);
        model.deleteVerification(objV);
        model.deleteVerification(objSubPropV);
        model.addVerification(screenV);
        bos = new ByteArrayOutputStream();
        model.write(bos);
        assertEquals(
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" +
            "<VerificationPoint type=\"Screenshot\" version=\"4\">\n" +
            "<Description/>\n" +
            "<Verification object=\"obj\" options=\"2\" type=\"PNG\">\n" +
            "<Mask/>\n" +
            "</Verification>\n" +
            "</VerificationPoint>\n",
            new String(bos.toByteArray(), "UTF-8"));

        // The screenshot leaves and the table returns, so only a single empty table element is
        // written under its object.
        model.setType(VPType.TableVP);
        model.deleteVerification(screenV);
        model.addVerification(tableV);
        bos = new ByteArrayOutputStream();
        model.write(bos);
        assertEquals(
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" +
            "<VerificationPoint type=\"Table\" version=\"4\">\n" +
            "<Description/>\n" +
            "<Verification object=\"dummy\">\n" +
            "<table/>\n" +
            "</Verification>\n" +
            "</VerificationPoint>\n",
            new String(bos.toByteArray(), "UTF-8"));
    }

    /**
     * Builds screenshot verifications from delegates, so the writer takes bytes, format, mask and
     * algorithm from overridden methods.
     */
    public void testWritingComplexScreenshotVP() throws IOException, SAXException, ParserConfigurationException {
        // The second constructor argument true becomes xfail="true" in the expected output.
        ScreenshotVerification sv = new ScreenshotVerification(new ScreenshotVerificationDelegate(":obj", true) {

            @Override
            public InputStream getScreenshotStream() {
                return new ByteArrayInputStream(new byte[]{42, 42, 42});
            }

            @Override
            public String getScreenshotFormat() {
                return "PNG";
            }

            @Override
            public List<MaskRectangle> getMask() {
                List<MaskRectangle> masks = new ArrayList<MaskRectangle>();
                // Per the expected XML, the five strings map to x, y, width, height and type. The
                // values -4 and xx show that the strings are written out as given.
                masks.add(new MaskRectangle("1", "2", "3", "4", "positive"));
                masks.add(new MaskRectangle("42", "1337", "-4", "xx", "negative"));
                return masks;
            }

            @Override
            public Algorithm getAlgorithm() {
                // With a null algorithm, the expected output for :obj has no Algorithm element.
                return null;
            }

        });
        // The false flag produces no xfail attribute at all, and the empty mask list is written as
        // an empty Mask element.
        ScreenshotVerification sv2 = new ScreenshotVerification(new ScreenshotVerificationDelegate(":obj2", false) {

            @Override
            public InputStream getScreenshotStream() {
                return new ByteArrayInputStream(new byte[]{13, 37, 13, 37});
            }

            @Override
            public String getScreenshotFormat() {
                return "PNG";
            }

            @Override
            public List<MaskRectangle> getMask() {
                return new ArrayList<MaskRectangle>();
            }

            @Override
            public Algorithm getAlgorithm() {
                // The algorithm's name and description become attributes. Each added parameter
                // becomes a Parameter child with its value as text, in the order it was added.
                Algorithm a = new Algorithm("nchcompare", "Normalized Color Histograms");
                Parameter p1 = new Parameter("bincount", "Bin Count");
                p1.setValue("54");
                Parameter p2 =new Parameter("threshold", "Threshold");
                p2.setValue("17.8");
                a.addParameter(p1);
                a.addParameter(p2);
                return a;
            }

        });
        model.setType(VPType.ScreenshotVP);
        model.addVerification(sv);
        model.addVerification(sv2);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        model.write(bos);
        // The text right after each opening Verification tag must match what the writer produces
        // from that delegate's screenshot stream.
        String xmlExpected =
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" +
            "<VerificationPoint type=\"Screenshot\" version=\"4\">\n" +
            "<Description/>\n" +
            "<Verification object=\":obj\" type=\"PNG\" xfail=\"true\">Kioq\n" +
            "<Mask>\n" +
            "<Rect height=\"4\" type=\"positive\" width=\"3\" x=\"1\" y=\"2\"/>\n" +
            "<Rect height=\"xx\" type=\"negative\" width=\"-4\" x=\"42\" y=\"1337\"/>\n" +
            "</Mask>\n" +
            "</Verification>\n" +
            "<Verification object=\":obj2\" type=\"PNG\">DSUNJQ==\n" +
            "<Mask/>\n" +
            "<Algorithm description=\"Normalized Color Histograms\" name=\"nchcompare\">\n" +
            "<Parameter description=\"Bin Count\" name=\"bincount\">54</Parameter>\n" +
            "<Parameter description=\"Threshold\" name=\"threshold\">17.8</Parameter>\n" +
            "</Algorithm>\n" +
            "</Verification>\n" +
            "</VerificationPoint>\n";
        // Both sides are parsed and their root elements compared with XmlUtils, rather than
        // comparing raw strings.
        Document domExpected =
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new ByteArrayInputStream(xmlExpected.getBytes()));
        Document domActual =
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new ByteArrayInputStream(bos.toByteArray()));
        XmlUtils.compareElements(domExpected.getDocumentElement(), domActual.getDocumentElement());
    }

    public void testWritingComplexPropertiesVP() throws IOException {
        // The delegate overrides value type, type, property name and expected value. Its third
        // constructor argument, true, becomes xfail="true".
        ObjectPropertiesVerification v = new ObjectPropertiesVerification(new ObjectPropertyVerificationDelegate(-42, ":obj", true) {

            @Override
            public String getValueType() {
                return "vt";
            }

            @Override
            public String getType() {
                return "int";
            }

            @Override
            public String getPropertyName() {
                return "length";
            }

            @Override
            public String getExpectedValue() {
                return "42";
            }

        });
        model.setType(VPType.ObjectPropertiesVP);
        model.addVerification(v);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        model.write(bos);
        // The expected value is written twice: as CDATA text and again inside a base64EncodedValue
        // child. The comparison is an exact string match.
        assertEquals(
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" +
            "<VerificationPoint type=\"ObjectProperties\" version=\"4\">\n" +
            "<Description/>\n" +
            "<Verification object=\":obj\" property=\"length\" type=\"int\" valueType=\"vt\" xfail=\"true\"><![CDATA[42]]>\n" +
            "<base64EncodedValue>NDI=</base64EncodedValue>\n" +
            "</Verification>\n" +
            "</VerificationPoint>\n",
            new String(bos.toByteArray(), "UTF-8"));
    }

    public void testWritingPlainTableVP() throws IOException, SAXException, ParserConfigurationException {
        // The delegate builds a table of one row holding one cell, whose map has the single key
        // text.
        TableVerificationDelegate cr = new TableVerificationDelegate(":obj") {

            @Override
            public Table getTable() {
                Table table = new Table();
                TableVerificationRow row = new TableVerificationRow();
                Cell cell = new Cell();
                cell.put("text", "value");
                row.addCell(cell);
                table.addRow(row);
                return table;
            }

        };
        TableVerification v = new TableVerification(cr);
        model.setType(VPType.TableVP);
        model.addVerification(v);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        model.write(bos);
        // The expected text has no XML declaration, which does not matter because only the parsed
        // root elements are compared. Each cell map entry becomes a child element named by its
        // key.
        String xmlExpected =
            "<VerificationPoint type=\"Table\" version=\"4\">\n" +
            "<Description/>\n" +
            "<Verification object=\":obj\">\n" +
            "<table>\n" +
            "<row>\n" +
            "<cell>\n" +
            "<text>value</text>\n" +
            "</cell>\n" +
            "</row>\n" +
            "</table>\n" +
            "</Verification>\n" +
            "</VerificationPoint>\n";
        Document domExpected =
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new ByteArrayInputStream(xmlExpected.getBytes()));
        Document domActual =
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new ByteArrayInputStream(bos.toByteArray()));
        XmlUtils.compareElements(domExpected.getDocumentElement(), domActual.getDocumentElement());
    }

    /**
     * Loads a document with only a type, a version and an empty description, then writes it out
     * again.
     */
    public void testVersionInfoIsPreserved() throws VerificationPointParseException, IOException, SAXException, ParserConfigurationException {
        String xml =
            "<VerificationPoint type=\"Table\" version=\"17\">\n" +
            "<Description/>\n" +
            "</VerificationPoint>\n";
        VerificationPointModel model = new VerificationPointModel();
        // The written root must keep version="17", unlike the version 4 that testWrite gets from a
        // model built in code.
        model.load(new ByteArrayInputStream(xml.getBytes()));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        model.write(bos);
        Document domExpected =
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new ByteArrayInputStream(xml.getBytes()));
        Document domActual =
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new ByteArrayInputStream(bos.toByteArray()));
        XmlUtils.compareElements(domExpected.getDocumentElement(), domActual.getDocumentElement());
    }

    public void testWritingTableVPWithTableAttributes() throws IOException, SAXException, ParserConfigurationException {
        TableVerificationDelegate cr = new TableVerificationDelegate(":obj") {

            @Override
            public Table getTable() {
                // Entries in the map passed to Table become attributes of the written table
                // element, here hasText="1".
                Map<String, String> attr = new HashMap<String, String>();
                attr.put("hasText", "1");
                Table table = new Table(attr);
                TableVerificationRow row = new TableVerificationRow();
                Cell cell = new Cell();
                cell.put("text", "value");
                row.addCell(cell);
                table.addRow(row);
                return table;
            }

        };
        TableVerification v = new TableVerification(cr);
        model.setType(VPType.TableVP);
        model.addVerification(v);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        model.write(bos);
        String xmlExpected =
            "<VerificationPoint type=\"Table\" version=\"4\">\n" +
            "<Description/>\n" +
            "<Verification object=\":obj\">\n" +
            "<table hasText=\"1\">\n" +
            "<row>\n" +
            "<cell>\n" +
            "<text>value</text>\n" +
            "</cell>\n" +
            "</row>\n" +
            "</table>\n" +
            "</Verification>\n" +
            "</VerificationPoint>\n";
        Document domExpected =
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new ByteArrayInputStream(xmlExpected.getBytes()));
        Document domActual =
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new ByteArrayInputStream(bos.toByteArray()));
        XmlUtils.compareElements(domExpected.getDocumentElement(), domActual.getDocumentElement());
    }

    /**
     * Checks that the modify methods change only verifications whose object (and, for properties,
     * property name) match, and leave everything else as it was.
     */
    public void testModification() throws Exception {
        ObjectPropertiesVerification objV =
            new ObjectPropertiesVerification("abc", "QString", "name", "Value");
        model.addVerification(objV);
        ObjectPropertiesVerification objSubPropV =
            new ObjectPropertiesVerification("abc", "QString", "name.subname", "Value");
        model.addVerification(objSubPropV);
        ScreenshotVerification screenV = new ScreenshotVerification("obj");
        model.addVerification(screenV);
        TableVerification tableV = new TableVerification(new Table(), "dummy", false);
        model.addVerification(tableV);

        // bully matches no object, so nothing changes. A newly built property verification reports
        // an empty string as its expected value.
        model.modifyPropertyVerification("bully", "name", "expectedMe");
        assertEquals("", objV.getExpectedValue());
        // The object abc and the property name match objV, so its expected value is replaced.
        model.modifyPropertyVerification("abc", "name", "expectedMe");
        assertEquals("expectedMe", objV.getExpectedValue());
        // The unknown object is ignored. screenV was built without image data, so its bytes stay
        // null.
        model.modifyScreenshotVerification("bully", "expectedMe");
        assertNull(screenV.getScreenshotAsByteArray());
        File tmpfile = File.createTempFile("vpmodeltest", ".png");
        FileOutputStream fos = new FileOutputStream(tmpfile);
        byte[] expected = new byte[] {42, 42, 42};
        fos.write(expected);
        fos.close();
        // Reads the file at the given path into the matching screenshot verification, and the test
        // then compares the result byte by byte with what was written.
        model.modifyScreenshotVerification("obj", tmpfile.getAbsolutePath());
        assertEquals(expected.length, screenV.getScreenshotAsByteArray().length);
        for (int i = 0; i < expected.length; ++i) {
            assertEquals("Byte " + i, expected[i], screenV.getScreenshotAsByteArray()[i]);
        }
        // An unknown object with a null diff must leave the table equal to a new empty Table.
        model.modifyTableVerification("bully", null);
        assertEquals(new Table(), tableV.getTable());
        // A diff with a single row insertion at index 0 whose only cell holds text=value.
        TableDiffModel dm = new TableDiffModel();
        RowInsertion r = new RowInsertion(0);
        Cell c = new Cell();
        c.put("text", "value");
        r.addCell(c);
        dm.add(r);
        model.modifyTableVerification("dummy", dm);
        // The expected table is built by applying the same diff to a fresh Table, so this check
        // depends on Table.patch and Table.equals agreeing with what the model does.
        Table t = new Table();
        t.patch(dm);
        assertEquals(t, tableV.getTable());
    }

    public void testPreserveScreenshotVPConfigurationWhenChangingPic() throws IOException {
        // A delegate with xfail true, two mask rectangles and PNG format. getAlgorithm is not
        // overridden here.
        ScreenshotVerificationDelegate scrDel = new ScreenshotVerificationDelegate("obj", true) {

            @Override
            public List<MaskRectangle> getMask() {
                List<MaskRectangle> masks = new ArrayList<MaskRectangle>();
                masks.add(new MaskRectangle("1", "3", "3", "7", "positive"));
                masks.add(new MaskRectangle("4", "2", "4", "2", "negative"));
                return masks;
            }

            @Override
            public String getScreenshotFormat() {
                return "PNG";
            }

            @Override
            public InputStream getScreenshotStream() {
                return new ByteArrayInputStream(new byte[]{13, 37, 13, 37});
            }

        };
        ScreenshotVerification screenV = new ScreenshotVerification(scrDel);
        model.addVerification(screenV);
        byte[] expected = new byte[] {13, 37, 13, 37};
        assertEquals(expected.length, screenV.getScreenshotAsByteArray().length);
        for (int i = 0; i < expected.length; ++i) {
            assertEquals("Byte " + i, expected[i], screenV.getScreenshotAsByteArray()[i]);
        }
        assertEquals("PNG", screenV.getType());
        assertEquals(true, screenV.isExpectedFailure());
        // These calls have no assertion. The test fails here only if looking up either mask index
        // throws.
        screenV.getMaskRectangle(0);
        screenV.getMaskRectangle(1);

        File tmpfile = File.createTempFile("vpmodeltest", ".png");
        FileOutputStream fos = new FileOutputStream(tmpfile);
        byte[] expectedScreenshot = new byte[] {42, 42, 42};
        fos.write(expectedScreenshot);
        fos.close();
        // Replacing the image from a file must change only the bytes. The checks that follow
        // expect the same format, xfail flag and both mask indices as before.
        model.modifyScreenshotVerification("obj", tmpfile.getAbsolutePath());
        expected = new byte[] {42, 42, 42};
        assertEquals(expected.length, screenV.getScreenshotAsByteArray().length);
        for (int i = 0; i < expected.length; ++i) {
            assertEquals("Byte " + i, expected[i], screenV.getScreenshotAsByteArray()[i]);
        }
        assertEquals("PNG", screenV.getType());
        assertEquals(true, screenV.isExpectedFailure());
        screenV.getMaskRectangle(0);
        screenV.getMaskRectangle(1);
    }

    @Test
    public void testAutoUpgradeToVersion2() throws Exception {
        String originalVPContents =
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>" +
            "<VerificationPoint type=\"ObjectProperties\" version=\"1\">" +
            "<Description/>" +
            "<Verification object=\":foo\" property=\"text\" type=\"char\" valueType=\"Value\">" +
            "<![CDATA[value]]>" +
            "</Verification>" +
            "</VerificationPoint>";
        model.load(new ByteArrayInputStream(originalVPContents.getBytes("UTF-8")));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Writing a model loaded from version 1 produces version 2 and adds a base64EncodedValue
        // element next to the CDATA value. In this exact text, no newline comes before the CDATA
        // section.
        model.write(bos);
        String data = new String(bos.toByteArray(), "UTF-8");
        String expectedVPContents = 
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" +
            "<VerificationPoint type=\"ObjectProperties\" version=\"2\">\n" +
            "<Description/>\n" +
            "<Verification object=\":foo\" property=\"text\" type=\"char\" valueType=\"Value\">" +
            "<![CDATA[value]]>\n" +
            "<base64EncodedValue>dmFsdWU=</base64EncodedValue>\n" +
            "</Verification>\n" +
            "</VerificationPoint>\n";
        assertEquals(expectedVPContents, data);
        // Check we can re-read the VP that was written
        model.load(new ByteArrayInputStream(expectedVPContents.getBytes("UTF-8")));
        // Reloading the written text must give one verification for :foo with the original
        // expected value, so the upgraded form can be read back.
        assertEquals(1, model.getVerifications(":foo").size());
        assertEquals("value", ((ObjectPropertiesVerification)
            model.getVerifications(":foo").toArray()[0]).getExpectedValue());
    }

    @Override
    protected void tearDown() throws Exception {
        // Drops the reference so the next test starts only from what setUp creates.
        model = null;
    }
}
