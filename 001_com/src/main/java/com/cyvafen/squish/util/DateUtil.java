package com.cyvafen.squish.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil
{
    /**
     * The two %s slots are the separators between hours, minutes and seconds, and Z writes the
     * offset without a colon, as in +0200.
     */
    private static final String isoBaseFormat = "yyyy-MM-dd'T'HH%smm%sssZ";
    
    /**
     * A new SimpleDateFormat is created on every call because SimpleDateFormat is not thread safe
     * and these methods are static.
     */
    private static DateFormat isoLikeDateFormatFS()
    {
        return new SimpleDateFormat( String.format( isoBaseFormat, '-', '-' ));
    }
    
    private static DateFormat isoLikeDateFormat ()
    {
        return new SimpleDateFormat( String.format(isoBaseFormat,':',':'));
    }  
    
    /** 
     * Uses an ISO like format with '-' instead of ':' between the time fields, usable in file names
     */
    public static String isoExtendedStringForFSFromDate(Date date)
    {
        // For example 2009-03-22T12-34-56+0100, which avoids the ':' that some file systems
        // reject.
        return isoLikeDateFormatFS().format(date);
    }
    
    
    /**
     * @see convertFromIsoExtendedString
     */
    public static Date dateFromIsoExtendedStringForFS (String date) throws ParseException 
    {
        return isoLikeDateFormatFS().parse(date);
    }

    
    /**
     * Parses a date in the extended ISO format with a time zone offset
     * 
     * @see convertToIsoExtendedString
     */
    public static Date convertFromIsoExtendedString (String date) throws ParseException
    {
        // "2009-06-02T11:05:54+02:00"
        // ->"2009-06-02T11:05:54+0200"
        String tmp = date.substring(0, date.length() - 3) 
                     + date.substring(date.length() - 2);
                      
        // The last three characters are cut to the last two, so the input must end in a colon
        // offset like +02:00; a Z suffix or a shorter string fails or throws.
        return isoLikeDateFormat().parse(tmp);
    }
    
    
    /**
     * Will convert a date to a date representation in line with the extended ISO format, e.g.
     * CCYY-MM-DDThh:mm:ss(+|-)hh:mm
     * 
     * @see convertFromIsoExtendedString
     */
    public static String convertToIsoExtendedString(Date date)
    {
        // 2009-03-22T12:34:56+0100 -> 2009-03-22T12:34:56+01:00
        String isoformat = isoLikeDateFormat().format(date);
        
        // "+0100" -> "+01:00"
        return isoformat.substring(0, isoformat.length() - 2) 
               + ":" 
               + isoformat.substring(isoformat.length() - 2);
    }
}
