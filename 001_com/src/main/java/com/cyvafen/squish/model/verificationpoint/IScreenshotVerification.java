package com.cyvafen.squish.model.verificationpoint;

import com.cyvafen.squish.model.spy.MaskRectangle;

import java.io.InputStream;

/**
 * A picture of a region on the screen.
 *
 */
public interface IScreenshotVerification extends IVerification {

	/**
	 * Accesses the MaskRectangle that has been set at index
	 * 
	 */
	MaskRectangle getMaskRectangle(int index);

	/**
	 * Returns an Iterable over all MaskRectangles that have been set for this
	 * screenshot.
	 * 
	 * @return Iterable<MaskRectangle>
	 */
	Iterable<MaskRectangle> getMaskIterable();

	/**
	 * Removes the MaskRectangle specified.
	 * 
	 * @param rect
	 */
	void removeMaskRectangle(MaskRectangle rect);

	/**
	 * The kind of screenshot entry, passed in through addScreenshot.
	 */
	String getType();

	/**
	 * @param screenshot  a new screenshot
	 * @param screenshot2 a path to a file in .xpm format for conversion into a png
	 *                    image
	 */
	void setScreenshot(InputStream screenshot, String screenshot2);

	/**
	 * The stored screenshot image; the xpm conversion data is kept apart from it.
	 */
	InputStream getScreenshot();

	/**
	 * Returns the screenshot as a byte array.
	 * 
	 * @return byte-array representing screenshot
	 */
	byte[] getScreenshotAsByteArray();

	/**
	 * By default, verifications in a verification point aren't expected to fail.
	 * Set this verification as expected to fail, so it is interpreted as passed,
	 * and a failure is never reported.
	 * 
	 * @param expectedFailure
	 */
	void setExpectedFailure(boolean expectedFailure);

	/*
	 * Returns whether or not this screenshot also has binary data for converting
	 * this screenshot from a xpm to a png image during result execution.
	 */
	boolean hasXpm2PngConversionData();

	/**
	 * @return Returns a stream specifying an xpm image that is needed for
	 *         conducting a conversion from xpm to png. For this to work, you also
	 *         need to load the regular/normal screenshot separately.
	 */
	InputStream getXpm2PngConversionData();

	/*
	 * Set the binary data for converting the bitmap screenshot into a png. Note
	 * that this value needs to be set BEFORE running the conversion, as the
	 * conversion otherwise won't work!
	 */
	void setXpm2PngConversionData(InputStream xpmString);

}
