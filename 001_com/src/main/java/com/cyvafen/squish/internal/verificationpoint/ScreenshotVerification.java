/*
 * Holds a screenshot check for one named object: the image bytes, mask rectangles, comparison
 * algorithm and expected-failure flag, plus optional XPM-to-PNG conversion data. Incoming
 * screenshots are normalised to the stored type, which stays PNG: PNG data is copied as is, XPM
 * data is converted through Utils.xpm2Png, and any other format is rejected. Equality and hashing
 * cover the image bytes, mask, algorithm, flag, object name and type but not the conversion data.
 */
package com.cyvafen.squish.internal.verificationpoint;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.internal.verificationpoint.parser.ScreenshotVerificationDelegate;
import com.cyvafen.squish.model.spy.Algorithm;
import com.cyvafen.squish.model.spy.MaskRectangle;
import com.cyvafen.squish.model.verificationpoint.IScreenshotVerification;
import com.cyvafen.squish.model.verificationpoint.Messages;
import com.cyvafen.squish.util.ProcessToolRunner;
import com.cyvafen.squish.util.StreamUtil;
import com.cyvafen.squish.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ScreenshotVerification implements IScreenshotVerification {
	private static String defaultStorageImageType = "PNG"; //$NON-NLS-1$
	private final String objectName;
	/**
	 * Never assigned after this declaration, so every screenshot is kept in the PNG format.
	 */
	private String type = defaultStorageImageType;
	private byte[] screenshot;
	private byte[] screenshotXpm2PngConversionData;
	private boolean isExpectedFailure = false;
	private List<MaskRectangle> mask;
	private Algorithm algorithm;

	/**
	 * Create a new screenshot verification
	 *
	 * @param o
	 *            the name of the object the screenshot should be taken of
	 */
	public ScreenshotVerification(final String o) {
		objectName = o;
		// Starts as an empty list; the delegate constructor instead keeps the list returned by
		// getMask.
		mask = new LinkedList<MaskRectangle>();
	}

	/**
	 * Returns <code>true</code> if XPM to PNG conversion data has been set.
	 *
	 * @return true if conversion data is present
	 */
	@Override
	public boolean hasXpm2PngConversionData() {
		return screenshotXpm2PngConversionData != null;
	}

	/**
	 * Stores the XPM to PNG conversion data read from the given stream. If
	 * reading fails, the error is logged and no conversion data is kept.
	 *
	 * @param is
	 *            stream to read the conversion data from
	 */
	@Override
	public void setXpm2PngConversionData(final InputStream is) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Cleared first so a failed read leaves no conversion data instead of the previous data,
		// and hasXpm2PngConversionData then reports false.
		screenshotXpm2PngConversionData = null;
		try {
			StreamUtil.copyStreamContents(is, bos);
			screenshotXpm2PngConversionData = bos.toByteArray();
		} catch (IOException ioe) {
			Logging.logException(ioe);
		}
	}

	/**
	 * Returns the stored XPM to PNG conversion data.
	 *
	 * @return a stream over the stored conversion data
	 */
	@Override
	public InputStream getXpm2PngConversionData() {
		// Wraps the stored bytes, which stay null until a read succeeds; check
		// hasXpm2PngConversionData before calling.
		return new ByteArrayInputStream(screenshotXpm2PngConversionData);
	}

	/**
	 * {@link ScreenshotVerification} constructor, that creates it using data from
	 * {@link ScreenshotVerificationDelegate}
	 * 
	 * @param parsedData
	 *            the parsed verification data
	 */
	public ScreenshotVerification(final ScreenshotVerificationDelegate parsedData) {
		objectName = parsedData.getObjectName();
		this.mask = parsedData.getMask();
		isExpectedFailure = parsedData.isExpectedFailure();
		// Runs the incoming stream through the same format conversion as the public setter, so a
		// delegate holding XPM data ends up stored as PNG.
		setScreenshot(parsedData.getScreenshotStream(), parsedData.getScreenshotFormat());
		setAlgorithm(parsedData.getAlgorithm());
	}

	@Override
	public void getMaskRectangle(final int i) {
		mask.get(i);

	}

	public Iterable<MaskRectangle> getMaskIterable() {
		return mask;
	}

	@Override
	public void removeMaskRectangle(final MaskRectangle r) {
		mask.remove(r);

	}

	@Override
	public String getObjectName() {
		return objectName;
	}

	@Override
	public String getType() {
		return type;
	}

	private void setScreenshot(final byte[] screenshot) {
		this.screenshot = screenshot;
	}

	@Override
	public void setScreenshot(final InputStream screenshot, final String dataType) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The format is compared exactly, so "png" in lower case does not match and falls
			// through to the error branch.
			if (dataType.equals(this.type)) {
				// type is as we need it - just copy the content over
				StreamUtil.copyStreamContents(screenshot, bos);
			} else if ("XPM".equals(dataType) && "PNG".equals(this.type)) {
				InputStream transform = null;
				try {
					// The converted stream is closed in the finally below even when copying fails.
					transform = Utils.xpm2Png(screenshot);
					try {
						StreamUtil.copyStreamContents(transform, bos);
					} finally {
						transform.close();
					}
				} catch (final ProcessToolRunner.NonExecutableApplicationException e) {
					Logging.logException(e);
					// Logged, then rethrown unchecked, as are I/O errors below; the earlier
					// screenshot stays in place because the field is set only after a successful
					// copy.
					throw new RuntimeException(e);
				} catch (final java.lang.InterruptedException e) {
					// Restores the interrupt flag that the exception cleared, so code further up
					// can still see the interruption.
					Thread.currentThread().interrupt();
					Logging.logException(e);
					throw new RuntimeException(e);
				}
			} else {
				throw new RuntimeException(
						String.format(Messages.getString("ScreenshotVerification.screenshotVPDataTypeError"), //$NON-NLS-1$
								this.type, dataType));
			}
			// Replaces any earlier screenshot.
			setScreenshot(bos.toByteArray());
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public InputStream getScreenshot() {
		return new ByteArrayInputStream(screenshot);
	}

	public byte[] getScreenshotAsByteArray() {
		// Returns the stored array itself, so writing into it changes this object's equality and
		// hash.
		return screenshot;
	}

	@Override
	public void setExpectedFailure(final boolean isExpectedFailure) {
		this.isExpectedFailure = isExpectedFailure;
	}

	@Override
	public boolean isExpectedFailure() {
		return isExpectedFailure;
	}

	@Override
	public void setAlgorithm(final Algorithm algorithm) {
		this.algorithm = algorithm;
	}

	@Override
	public Algorithm getAlgorithm() {
		return algorithm;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((algorithm == null) ? 0 : algorithm.hashCode());
		// 1231 and 1237 match Boolean.hashCode for true and false.
		result = prime * result + (isExpectedFailure ? 1231 : 1237);
		result = prime * result + ((mask == null) ? 0 : mask.hashCode());
		result = prime * result + ((objectName == null) ? 0 : objectName.hashCode());
		// Arrays.hashCode hashes by content, matching the Arrays.equals comparison below; a null
		// screenshot hashes to 0.
		result = prime * result + Arrays.hashCode(screenshot);
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so an instance never equals a subclass instance even with identical
		// fields.
		if (getClass() != obj.getClass())
			return false;
		ScreenshotVerification others = (ScreenshotVerification) obj;
		if (algorithm == null) {
			if (others.algorithm != null)
				return false;
		} else if (!algorithm.equals(others.algorithm))
			return false;
		if (isExpectedFailure != others.isExpectedFailure)
			return false;
		if (mask == null) {
			if (others.mask != null)
				return false;
		} else if (!mask.equals(others.mask))
			return false;
		if (objectName == null) {
			if (others.objectName != null)
				return false;
		} else if (!objectName.equals(others.objectName))
			return false;
		if (!Arrays.equals(screenshot, others.screenshot))
			return false;
		if (type == null) {
			if (others.type != null)
				return false;
		} else if (!type.equals(others.type))
			return false;
		return true;
	}
}
