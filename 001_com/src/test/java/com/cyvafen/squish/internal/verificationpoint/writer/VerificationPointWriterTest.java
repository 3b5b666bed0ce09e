/*
 * Checks that a verification point survives being parsed, written by VerificationPointWriter and
 * parsed again. A private reader drives VerificationPointParser with a stub model that collects
 * verifications per object name. A round-trip helper writes those collections to bytes and reads
 * them back. Each test compares the read-back result with a direct read of the same XML, then
 * checks single fields.
 */
package com.cyvafen.squish.internal.verificationpoint.writer;

import static org.junit.Assert.assertEquals;

import com.cyvafen.squish.internal.verificationpoint.ScreenshotVerification;
import com.cyvafen.squish.internal.verificationpoint.TableVerification;
import com.cyvafen.squish.internal.verificationpoint.VerificationFactory;
import com.cyvafen.squish.internal.verificationpoint.parser.IVPParseModel;
import com.cyvafen.squish.internal.verificationpoint.parser.IVerificationDelegate;
import com.cyvafen.squish.internal.verificationpoint.parser.VerificationPointParser;
import com.cyvafen.squish.model.verificationpoint.IVerification;
import com.cyvafen.squish.model.verificationpoint.VPType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.helpers.DefaultHandler;

/** A verification point file read, written again by VerificationPointWriter and read back keeps its content. */
public class VerificationPointWriterTest {

	/** Reads a verification point into verifications grouped by object, as the parser hands them on. */
	private static Map<String, Collection<IVerification>> read(InputStream in) throws Exception {
		// Filled from inside the model callback, so it holds the results once the synchronous
		// parse returns; LinkedHashMap keeps objects in the order the parser reports them.
		final Map<String, Collection<IVerification>> result = new LinkedHashMap<>();
		// Only putVerifications keeps anything; description, version and type from the file are
		// dropped, and read is empty because parsing is started directly below.
		IVPParseModel model = new IVPParseModel() {
			public void read(InputStream s, DefaultHandler h) {}
			public void setDescription(String text) {}
			public void setVersion(int version) {}
			public void setType(VPType type) {}
			public void putVerifications(String object, List<IVerificationDelegate> delegates) {
				List<IVerification> vs = new ArrayList<>();
				for (IVerificationDelegate d : delegates)
					vs.add(VerificationFactory.fromParsed(d));
				// A second batch for the same object name replaces the first, as Map.put does.
				result.put(object, vs);
			}
		};
		SAXParserFactory.newInstance().newSAXParser().parse(in, new VerificationPointParser(model));
		return result;
	}

	private static Map<String, Collection<IVerification>> roundTrip(VPType type, String xml) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The two fixed arguments 4 and the empty string are passed whatever the input XML says;
		// only the type and the parsed verifications come from the test.
		VerificationPointWriter.write(out, type, 4, "",
				read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
		return read(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void screenshotKeepsImageMaskAlgorithmAndOptions() throws Exception {
		String xml = "<VerificationPoint version=\"4\" type=\"Screenshot\"><Description/>"
				+ "<Verification type=\"PNG\" object=\":obj\" options=\"2\" xfail=\"true\">AAECAw=="
				+ "<Mask><Rect x=\"-2\" y=\"0\" width=\"42\" height=\"22\" type=\"negative\"/></Mask>"
				+ "<Algorithm name=\"simplecompare\" description=\"Simple\">"
				+ "<Parameter name=\"threshold\" description=\"Threshold\">48</Parameter></Algorithm>"
				+ "</Verification></VerificationPoint>";
		// The expected value is the parser's own reading of the input, so the test checks that
		// writing loses nothing the parser keeps, not a hand-built object.
		ScreenshotVerification expected = (ScreenshotVerification) read(
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).get(":obj").iterator().next();
		ScreenshotVerification written = (ScreenshotVerification) roundTrip(VPType.ScreenshotVP, xml)
				.get(":obj").iterator().next();
		assertEquals(expected, written);
		// The grab options and mask width are checked on their own as well, so a loss in those
		// fields shows up by name; getWidth returns the width as the string "42".
		assertEquals(2, written.getGrabOptions());
		assertEquals("42", written.getMaskRectangle(0).getWidth());
	}

	@Test
	public void tableKeepsCellsAndTableAttributes() throws Exception {
		String xml = "<VerificationPoint version=\"1\" type=\"Table\"><Verification object=\"t\">"
				+ "<table hasText=\"1\"><row><cell><text>N</text></cell><cell><text>F</text></cell></row>"
				+ "</table></Verification></VerificationPoint>";
		TableVerification expected = (TableVerification) read(
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).get("t").iterator().next();
		TableVerification written = (TableVerification) roundTrip(VPType.TableVP, xml).get("t").iterator().next();
		// Only the tables are compared, not the whole verifications.
		assertEquals(expected.getTable(), written.getTable());
		// One row with two cells, N and F, gives two columns.
		assertEquals(2, written.getTable().columnCount());
	}
}
