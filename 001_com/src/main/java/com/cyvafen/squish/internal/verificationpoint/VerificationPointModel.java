/*
 * Keeps a verification point's verifications grouped by object name, together with its
 * description, version and type. The LinkedHashMap keeps objects in the order they were first
 * added. load clears the model and runs a SAX parse with a VerificationPointParser that receives
 * this model as its IVPParseModel; putVerifications turns parsed delegates into verifications
 * through VerificationFactory. write passes the same map to VerificationPointWriter. Adding and
 * removing verifications notify listeners, while clear, the setters and the modify methods do not.
 */
package com.cyvafen.squish.internal.verificationpoint;

import com.cyvafen.squish.internal.verificationpoint.parser.IVPParseModel;
import com.cyvafen.squish.internal.verificationpoint.parser.IVerificationDelegate;
import com.cyvafen.squish.internal.verificationpoint.parser.VerificationPointParser;
import com.cyvafen.squish.internal.verificationpoint.writer.VerificationPointWriter;
import com.cyvafen.squish.model.spy.SpyObjectProperty;
import com.cyvafen.squish.model.verificationpoint.IObjectPropertiesVerification;
import com.cyvafen.squish.model.verificationpoint.IScreenshotVerification;
import com.cyvafen.squish.model.verificationpoint.ITableVerification;
import com.cyvafen.squish.model.verificationpoint.IVPListener;
import com.cyvafen.squish.model.verificationpoint.IVerification;
import com.cyvafen.squish.model.verificationpoint.IVerificationPointModel;
import com.cyvafen.squish.model.verificationpoint.VPType;
import com.cyvafen.squish.model.verificationpoint.VerificationPointParseException;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDiffModel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A verification point in memory: read from a file by VerificationPointParser, edited, and written
 * by VerificationPointWriter. Verifications are kept per object in the order they were added.
 */
public class VerificationPointModel implements IVerificationPointModel, IVPParseModel {

	/** Version written by a model that was not loaded from a file. */
	private static final int CURRENT_VERSION = 4;

	/**
	 * Object name to its verifications. getVerifications() and getObjects() hand out this live map
	 * and its key set, not copies. An object has an entry only while it has at least one
	 * verification.
	 */
	private final Map<String, Collection<IVerification>> verifications = new LinkedHashMap<>();
	private final List<IVPListener> listeners = new ArrayList<>();
	private String description;
	/**
	 * Set to CURRENT_VERSION by clear and changed only by setVersion; write raises it to at least
	 * 2 in the output.
	 */
	private int version;
	private VPType type;

	public VerificationPointModel() {
		clear();
	}

	@Override
	public Map<String, Collection<IVerification>> getVerifications() {
		return verifications;
	}

	@Override
	public void addVerification(final IVerification verification) {
		// Creates the object's list on first use, so a verification for a new object also adds
		// that object as the last key.
		verifications.computeIfAbsent(verification.getObjectName(), k -> new ArrayList<>()).add(verification);
		for (IVPListener l : listeners) {
			l.addedVerification(verification);
		}
	}

	/** Removes the first verification of the property or of one of its sub-properties. */
	@Override
	public void removeVerification(final String spyObjectName, final SpyObjectProperty property) {
		// Matches the property itself or a nested one: for name "a.b", properties "a.b" and
		// "a.b.c" match, and "a.bc" does not.
		final String name = property.absname();
		for (IVerification v : getVerifications(spyObjectName)) {
			if (v instanceof IObjectPropertiesVerification) {
				final String p = ((IObjectPropertiesVerification) v).getPropertyName();
				if (p.equals(name) || p.startsWith(name + ".")) {
					// Only the first match is removed. Returning at once also ends the loop before
					// remove changes the list being iterated.
					remove(spyObjectName, v);
					return;
				}
			}
		}
	}

	@Override
	public void deleteVerification(final IVerification verification) {
		remove(verification.getObjectName(), verification);
	}

	/** Listeners learn whether the object has no verifications left. */
	private void remove(final String objectName, final IVerification verification) {
		final Collection<IVerification> vs = verifications.get(objectName);
		// When the object or the verification is absent, nothing happens and no listener is told.
		// remove uses equals, so an equal verification also counts.
		if (vs == null || !vs.remove(verification)) {
			return;
		}
		// Drops the key of an emptied object, so hasVerifications(objectName) and getObjects stay
		// accurate; listeners then get true as the last argument.
		if (vs.isEmpty()) {
			verifications.remove(objectName);
		}
		for (IVPListener l : listeners) {
			l.removedVerification(objectName, verification, vs.isEmpty());
		}
	}

	@Override
	public void clear() {
		// Listeners are kept and not told. The description becomes empty, the version
		// CURRENT_VERSION and the type Undefined.
		verifications.clear();
		description = ""; //$NON-NLS-1$
		version = CURRENT_VERSION;
		type = VPType.Undefined;
	}

	@Override
	public boolean hasVerifications() {
		return !verifications.isEmpty();
	}

	@Override
	public boolean hasVerifications(final String objectName) {
		return verifications.containsKey(objectName);
	}

	@Override
	public Collection<String> getObjects() {
		return verifications.keySet();
	}

	@Override
	public Collection<IVerification> getVerifications(final String spyObjectName) {
		// An unknown object yields an immutable empty list rather than null, so callers can loop
		// without checking.
		return verifications.getOrDefault(spyObjectName, Collections.<IVerification>emptyList());
	}

	@Override
	public List<IVerification> allVerifications() {
		// A fresh flat list in object order, then each object's add order; changing it does not
		// change the model.
		final List<IVerification> all = new ArrayList<>();
		for (Collection<IVerification> vs : verifications.values()) {
			all.addAll(vs);
		}
		return all;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(final String text) {
		description = text;
	}

	@Override
	public void setVersion(final int version) {
		this.version = version;
	}

	@Override
	public void setType(final VPType type) {
		this.type = type;
	}

	@Override
	public VPType getType() {
		return type;
	}

	@Override
	public void addListener(final IVPListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(final IVPListener listener) {
		listeners.remove(listener);
	}

	/** Replaces the model's content with the verification point read from the stream. */
	@Override
	public void load(final InputStream io) throws VerificationPointParseException {
		// Cleared first so the file's content replaces the current one rather than merging with
		// it; the model is already cleared when a parse error is thrown.
		clear();
		read(io, new VerificationPointParser(this));
	}

	@Override
	public void read(final InputStream vpInpStream, final DefaultHandler handler) throws VerificationPointParseException {
		try {
			// Each call makes a new factory and parser. SAX, I/O and setup failures all become
			// VerificationPointParseException with the cause kept.
			SAXParserFactory.newInstance().newSAXParser().parse(vpInpStream, handler);
		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new VerificationPointParseException(e.getMessage(), e);
		}
	}

	@Override
	public void putVerifications(final String objectIdentifier, final List<IVerificationDelegate> delegates) {
		for (IVerificationDelegate d : delegates) {
			// Goes through addVerification, so listeners hear of each parsed verification, and
			// each one is filed under its own object name.
			addVerification(VerificationFactory.fromParsed(d));
		}
	}

	/** A version 1 file is written as version 2, which adds the Base64 copy of property values. */
	@Override
	public void write(final OutputStream out) throws IOException {
		try {
			// For example, a model loaded as version 1 writes version 2, while 4 stays 4; the
			// stored version is unchanged. Writer failures are wrapped in IOException.
			VerificationPointWriter.write(out, type, Math.max(version, 2), description, verifications);
		} catch (ParserConfigurationException | TransformerException | SAXException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void modifyPropertyVerification(final String objectName, final String propertyName, final String value) {
		// Sets the expected value on every property verification of the object whose name matches
		// exactly, not just the first. Sub-properties are untouched and listeners are not told.
		for (IVerification v : getVerifications(objectName)) {
			if (v instanceof IObjectPropertiesVerification
					&& ((IObjectPropertiesVerification) v).getPropertyName().equals(propertyName)) {
				((IObjectPropertiesVerification) v).setExpectedValue(value);
			}
		}
	}

	/** The image is read from the file at once; its format stays the verification's format. */
	@Override
	public void modifyScreenshotVerification(final String objectName, final String screenshot) {
		// Each screenshot verification of the object opens the file anew, so an object with two of
		// them reads it twice. An unreadable file throws at the first one and leaves the rest
		// unchanged.
		for (IVerification v : getVerifications(objectName)) {
			if (v instanceof IScreenshotVerification) {
				final IScreenshotVerification sv = (IScreenshotVerification) v;
				try (InputStream in = new FileInputStream(screenshot)) {
					sv.setScreenshot(in, sv.getType());
				} catch (final IOException e) {
					// unchecked, as the interface method declares no checked exception
					throw new RuntimeException(e);
				}
			}
		}
	}

	@Override
	public void modifyTableVerification(final String objectName, final ITableDiffModel diff) {
		// Applies the same difference to the table of each table verification of the object, with
		// no listener notification.
		for (IVerification v : getVerifications(objectName)) {
			if (v instanceof ITableVerification) {
				((ITableVerification) v).getTable().patch(diff);
			}
		}
	}

}
