/*
 * Holds one screenshot check for a named object: the image bytes, mask rectangles, a comparison
 * algorithm, grab option flags and the expected-failure flag. Image data arrives as a stream and
 * is buffered into a byte array. The stored type stays PNG; XPM input is converted to PNG through
 * Utils.xpm2Png before storing, and any other mismatched format is refused. Separate XPM-to-PNG
 * conversion data can be stored and read back. Equality and hashing cover algorithm, flag, mask,
 * object name, image bytes and type, but not grab options or the conversion data.
 */
package com.cyvafen.squish.internal.verificationpoint;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.internal.verificationpoint.parser.ScreenshotVerificationDelegate;
import com.cyvafen.squish.model.spy.Algorithm;
import com.cyvafen.squish.model.spy.MaskRectangle;
import com.cyvafen.squish.model.verificationpoint.IScreenshotVerification;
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

public class ScreenshotVerification implements IScreenshotVerification
{
    /**
     * Not reassigned in this class, so type below stays PNG.
     */
    private static String defaultStorageImageType = "PNG";
    private final String objectName;
    private String type = defaultStorageImageType;
    private byte[] screenshot;
    /**
     * Null means none has been set; it is also reset to null when a later set fails to read its
     * stream.
     */
    private byte[] screenshotXpm2PngConversionData;
    private boolean isExpectedFailure = false;
    /**
     * The object-name constructor starts an empty LinkedList; the delegate constructor keeps the
     * delegate's list object itself, so removals here act on that list.
     */
    private List<MaskRectangle> mask;
    private Algorithm algorithm;
    /**
     * Passed through untouched and left out of equals and hashCode.
     */
    private int grabOptions = 0;

    public ScreenshotVerification(String o)
    {
        this.objectName = o;
        this.mask = new LinkedList<MaskRectangle>();
    }

    public boolean hasXpm2PngConversionData()
    {
        return (screenshotXpm2PngConversionData != null);
    }

    /**
     * The old data is cleared first, so a read failure, which is only logged, leaves
     * hasXpm2PngConversionData false.
     */
    public void setXpm2PngConversionData(InputStream is)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        screenshotXpm2PngConversionData = null;
        try {
            StreamUtil.copyStreamContents(is, bos);
            screenshotXpm2PngConversionData = bos.toByteArray();
        } catch (IOException ioe) {
            Logging.logException(ioe);
        }
    }

    public InputStream getXpm2PngConversionData()
    {
        // Each call gives a fresh stream over the same bytes; call only once
        // hasXpm2PngConversionData is true, since ByteArrayInputStream throws on a null array.
        return new ByteArrayInputStream(screenshotXpm2PngConversionData);
    }

    /**
     * The screenshot is buffered, and converted if needed, during construction, so an XPM delegate
     * stream is stored as PNG and an unsupported format throws from here.
     */
    public ScreenshotVerification(ScreenshotVerificationDelegate parsedData)
    {
        this.objectName = parsedData.getObjectName();
        this.mask = parsedData.getMask();
        this.grabOptions = parsedData.getGrabOptions();
        this.isExpectedFailure = parsedData.isExpectedFailure();
        this.setScreenshot(parsedData.getScreenshotStream(), parsedData.getScreenshotFormat());
        this.setAlgorithm(parsedData.getAlgorithm());
    }

    public MaskRectangle getMaskRectangle(int i)
    {
        // Throws IndexOutOfBoundsException for i outside 0 to size minus 1.
        return mask.get(i);
    }

    public Iterable<MaskRectangle> getMaskIterable()
    {
        return mask;
    }

    public void removeMaskRectangle(MaskRectangle r)
    {
        // Removes the first rectangle equal to r under MaskRectangle.equals; no match leaves the
        // list unchanged.
        mask.remove(r);
    }

    public String getObjectName()
    {
        return objectName;
    }

    public String getType()
    {
        return type;
    }

    public void setGrabOptions(int grabOptions)
    {
        this.grabOptions = grabOptions;
    }

    public int getGrabOptions()
    {
        return this.grabOptions;
    }

    private void setScreenshot(byte[] screenshot)
    {
        this.screenshot = screenshot;
    }

    public void setScreenshot(InputStream screenshot, String dataType)
    {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // A matching format is copied byte for byte; a null dataType throws
            // NullPointerException here.
            if (dataType.equals(type)) {
                StreamUtil.copyStreamContents(screenshot, bos);
            } else {
                // Only XPM into PNG is converted; for example, dataType JPEG throws with type and
                // dataType placed in the message.
                if ((!"XPM".equals(dataType)) || (!"PNG".equals(type)))
                    throw new RuntimeException(String.format(Messages.getString("ScreenshotVerification.screenshotVPDataTypeError"), type, dataType)); //$NON-NLS-1$
                InputStream transform = null;
                try {
                    // Conversion can fail because the tool can't be run or because the thread is
                    // interrupted; both are logged and rethrown unchecked.
                    transform = Utils.xpm2Png(screenshot);
                    try {
                        StreamUtil.copyStreamContents(transform, bos);
                    } finally {
                        transform.close();
                    }
                } catch (ProcessToolRunner.NonExecutableApplicationException e) {
                    Logging.logException(e);
                    throw new RuntimeException(e);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so code further up still sees it.
                    Thread.currentThread().interrupt();
                    Logging.logException(e);
                    throw new RuntimeException(e);
                }
            }
            // The field is replaced only after the whole stream is read, so any failure above
            // leaves the previous bytes in place.
            setScreenshot(bos.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public InputStream getScreenshot()
    {
        return new ByteArrayInputStream(screenshot);
    }

    public byte[] getScreenshotAsByteArray()
    {
        // Returns the stored array itself, not a copy; writing into it changes this object and its
        // hash.
        return screenshot;
    }

    public void setExpectedFailure(boolean isExpectedFailure)
    {
        this.isExpectedFailure = isExpectedFailure;
    }

    public boolean isExpectedFailure()
    {
        return isExpectedFailure;
    }

    public void setAlgorithm(Algorithm algorithm)
    {
        this.algorithm = algorithm;
    }

    public Algorithm getAlgorithm()
    {
        return algorithm;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((algorithm == null) ? 0 : algorithm.hashCode());
        result = prime * result + (isExpectedFailure ? 1231 : 1237);
        result = prime * result + ((mask == null) ? 0 : mask.hashCode());
        result = prime * result + ((objectName == null) ? 0 : objectName.hashCode());
        // Hashes array content, so equal bytes in different arrays match; a null array gives 0.
        result = prime * result + Arrays.hashCode(screenshot);
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so a subclass instance never equals this class.
        if (getClass() != obj.getClass())
            return false;
        ScreenshotVerification other = (ScreenshotVerification) obj;
        if (algorithm == null) {
            if (other.algorithm != null)
                return false;
        } else if (!algorithm.equals(other.algorithm))
            return false;
        if (isExpectedFailure != other.isExpectedFailure)
            return false;
        if (mask == null) {
            if (other.mask != null)
                return false;
        } else if (!mask.equals(other.mask))
            return false;
        if (objectName == null) {
            if (other.objectName != null)
                return false;
        } else if (!objectName.equals(other.objectName))
            return false;
        if (!Arrays.equals(screenshot, other.screenshot))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        return true;
    }

}
