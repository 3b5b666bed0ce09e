/*
 * Each case feeds literal XML to load(), applies one modify call through a Consumer, writes the
 * model to memory, loads those bytes into a new model and reads that object's verifications.
 * Object properties, screenshots and tables are each covered, along with a truncated file that
 * must fail to parse.
 */
package com.cyvafen.squish.internal.verificationpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyvafen.squish.internal.runner.testresult.tablediff.RowInsertion;
import com.cyvafen.squish.internal.runner.testresult.tablediff.TableDiffModel;
import com.cyvafen.squish.model.verificationpoint.IObjectPropertiesVerification;
import com.cyvafen.squish.model.verificationpoint.IScreenshotVerification;
import com.cyvafen.squish.model.verificationpoint.ITableVerification;
import com.cyvafen.squish.model.verificationpoint.IVerification;
import com.cyvafen.squish.model.verificationpoint.VerificationPointParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.function.Consumer;

import org.junit.Test;

/** A verification point file of each kind is loaded, changed through the model, written and loaded back. */
public class VerificationPointModelFileTest {

	/**
	 * Loads from bytes in memory; parse failures pass through as VerificationPointParseException,
	 * which the last test relies on.
	 */
	private static VerificationPointModel load(byte[] file) throws VerificationPointParseException {
		VerificationPointModel model = new VerificationPointModel();
		model.load(new ByteArrayInputStream(file));
		return model;
	}

	private static Iterator<IVerification> changeWriteReload(String xml, Consumer<VerificationPointModel> change, String object)
			throws Exception {
		VerificationPointModel model = load(xml.getBytes(StandardCharsets.UTF_8));
		change.accept(model);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.write(out);
		// The assertions take the reloaded verifications in the order they appear in the XML.
		return load(out.toByteArray()).getVerifications(object).iterator();
	}

	@Test
	public void changedFileLoadsBackWithTheChange() throws Exception {
		Iterator<IVerification> props = changeWriteReload("<VerificationPoint type=\"ObjectProperties\" version=\"2\"><Description/>"
				+ "<Verification object=\":w\" property=\"text\" type=\"QString\" valueType=\"Value\"><base64EncodedValue>T2s=</base64EncodedValue></Verification>"
				+ "<Verification object=\":w\" property=\"font.size\" type=\"int\" valueType=\"Value\"><base64EncodedValue>MTI=</base64EncodedValue></Verification>"
				+ "</VerificationPoint>", m -> m.modifyPropertyVerification(":w", "font.size", "14"), ":w");
		// Only font.size was modified, so the text verification must come through the write
		// unchanged.
		assertEquals("Ok", ((IObjectPropertiesVerification) props.next()).getExpectedValue());
		assertEquals("14", ((IObjectPropertiesVerification) props.next()).getExpectedValue());

		File png = File.createTempFile("vpmodel", ".png");
		png.deleteOnExit();
		// The new screenshot is read from this file, so the reloaded bytes must equal these three
		// and not the ones embedded in the XML.
		Files.write(png.toPath(), new byte[] {7, 8, 9});
		IScreenshotVerification shot = (IScreenshotVerification) changeWriteReload("<VerificationPoint type=\"Screenshot\" version=\"4\"><Description/>"
				+ "<Verification object=\":img\" type=\"PNG\">AQID<Mask/></Verification></VerificationPoint>",
				m -> m.modifyScreenshotVerification(":img", png.getPath()), ":img").next();
		assertArrayEquals(new byte[] {7, 8, 9}, shot.getScreenshotAsByteArray());

		TableDiffModel diff = new TableDiffModel();
		// The diff inserts a row at position 1; after reloading, row index 1 must hold the
		// inserted cell's text "b".
		RowInsertion row = new RowInsertion(1);
		Cell cell = new Cell();
		cell.put("text", "b");
		row.addCell(cell);
		diff.add(row);
		ITableVerification table = (ITableVerification) changeWriteReload("<VerificationPoint type=\"Table\" version=\"4\"><Description/>"
				+ "<Verification object=\":t\"><table><row><cell><text>a</text></cell></row></table></Verification></VerificationPoint>",
				m -> m.modifyTableVerification(":t", diff), ":t").next();
		assertEquals("b", table.getTable().tableRowsAsArray()[1].iterator().next().get("text"));
	}

	@Test(expected = VerificationPointParseException.class)
	public void truncatedFileIsAParseError() throws Exception {
		// The elements are never closed, so parsing fails, and load must report that as
		// VerificationPointParseException.
		load("<VerificationPoint type=\"Table\"><Verification object=\":t\">".getBytes(StandardCharsets.UTF_8));
	}
}
