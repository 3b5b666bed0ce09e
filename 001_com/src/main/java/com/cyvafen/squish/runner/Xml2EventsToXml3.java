/*
 * Translates test runner callbacks into report events and passes each one to every handler in the
 * list, in list order. Each handler call is wrapped so that an exception is logged and the
 * remaining handlers still get the event. Verification starts push a VerificationInfo onto a
 * stack, handleResult reads the top entry to choose the result method and build its location, and
 * verification ends pop it. So handleResult expects to run between a verification start and its
 * end. Message parts are sorted by their type into joined text, detail and attached locations.
 */
package com.cyvafen.squish.runner;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.internal.report.FileLocation;
import com.cyvafen.squish.internal.report.ObjectNameLocation;
import com.cyvafen.squish.internal.report.ObjectPropertyLocation;
import com.cyvafen.squish.internal.report.TestType;
import com.cyvafen.squish.internal.report.UriLocation;
import com.cyvafen.squish.internal.runner.testresult.tablediff.TableDiffModel;
import com.cyvafen.squish.report.ILocation;
import com.cyvafen.squish.report.IReportEventHandler;
import com.cyvafen.squish.report.IReportEventHandler.ITestType.StandardType;
import com.cyvafen.squish.report.IReportEventHandler.MessageType;
import com.cyvafen.squish.report.IReportEventHandler.ResultType;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Forwards test runner responses as events to a list of report event handlers.
 */
public class Xml2EventsToXml3 implements ITestRunnerResponseHandler
{
  /**
   * Used as passed to the constructor; every event goes to each handler in iteration order.
   */
  List<IReportEventHandler> reportHandlers;

  /**
   * Holds one open verification: its source file location, its kind, and the verification point
   * name that handleResult turns into a result location.
   */
  static class VerificationInfo {
    VerificationInfo(String file, int lineno, String type, String vpName) {
      location = new FileLocation(createUriFromLocalPath(file), lineno);
      verificationType = parseVerificationType(type);
      this.vpName = vpName;
    }
    
    /**
     * Matching is exact and case-sensitive, so "Table" is not recognized and falls back to
     * Scripted with a warning; the result is never null.
     */
    static VerificationType parseVerificationType(String type) {
      // An empty or missing type (2.0 and 2.1 reports) means a scripted verification.
      if (type == null || type.equals("")) return VerificationType.Scripted;
      if (type.equals("screenshot")) return VerificationType.Screenshot;
      if (type.equals("properties")) return VerificationType.Object;
      if (type.equals("table")) return VerificationType.Table;
      Logging.log().warning(String.format("Unknown type of verification '%s', falling back to scripted", type));
      return VerificationType.Scripted;
    }
    
    enum VerificationType {
      Scripted,
      Screenshot,
      Object,
      Table
    }
    
    ILocation location;
    String vpName;
    VerificationType verificationType;
  }
  
  /**
   * Nested verifications stack up; the top is the innermost open one, and it is the one that
   * handleResult reads.
   */
  Stack<VerificationInfo> verificationLocations = new Stack<VerificationInfo>();

  public Xml2EventsToXml3( List<IReportEventHandler> reportHandlers )
  {
    this.reportHandlers = reportHandlers;
  }

  public void handleReportStart( int majorVersion, int minorVersion )
  {
    // The version is passed on as in XML 3 reports: major * 10 + minor, so 2.2 gives 22.
    for ( IReportEventHandler h : reportHandlers ) {
      try {
        h.reportStarted( majorVersion * 10 + minorVersion );
      } catch (Exception e) {
        // The failure is only logged, so one failing handler does not stop the event from reaching
        // the handlers after it.
        Logging.logException( e );
      }
    }
  }

  public void handleReportEnd()
  {
    for ( IReportEventHandler h : reportHandlers ) {
      try {
        h.reportEnded();
      } catch (Exception e) {
        Logging.logException( e );
      }
    }
  }

  public void handleTestStart( String name, Date time )
  {
    for ( IReportEventHandler h : reportHandlers ) {
      try {
        // The prefix decides the kind: names starting with "tst_" are test cases and all others
        // are suites, here and in handleTestEnd.
        h.testStarted( name.startsWith( "tst_" )
                       ? new TestType(StandardType.TestCase)
                       : new TestType(StandardType.TestSuite),
                       null, name, "", "", time, null, null );
      } catch (Exception e) {
        Logging.logException( e );
      }
    }
  }

  public void handleTestEnd( String tcname, Date time )
  {
    for ( IReportEventHandler h : reportHandlers ) {
      try {
        // Uses the same "tst_" prefix rule as handleTestStart, so a test's start and end events
        // carry matching types.
        h.testEnded( tcname.startsWith( "tst_" )
                     ? new TestType(StandardType.TestCase)
                     : new TestType(StandardType.TestSuite), 
                     null, tcname, time );
      } catch (Exception e) {
        Logging.logException( e );
      }
    }
  }

  public void handleMessage( String tcname, String type, TestResultMessage[] msg, Date time, String fileName, int lineNo )
  {
    // Parts with a null type are joined into the main text and "DETAILED" parts into the detail,
    // with newlines between parts; "file" parts become the screenshot, and when there are several
    // the last one wins. Parts of any other type are ignored.
    StringBuffer text = new StringBuffer();
    StringBuffer detail = new StringBuffer();
    ILocation screenshot = null;
    for ( TestResultMessage m : msg ) {
      if ( m.type == null ) {
        if ( text.length() > 0 ) {
          text.append( "\n" );
        }
        text.append( m.text );
      } else if ( m.type.equals( "DETAILED" ) ) {
        if ( detail.length() > 0 ) {
          detail.append( "\n" );
        }
        detail.append( m.text );
      } else if ( m.type.equals( "file" ) ) {
        screenshot = new UriLocation(createUriFromLocalPath(m.text));
      }
    }

    String textStr = text.toString();
    String detailStr = detail.toString();

    // Type matching ignores case; a type outside these five leaves mType null, and that null is
    // passed on to the handlers.
    MessageType mType = null;

    if ( type.equalsIgnoreCase( "Error" ) ) {
      mType = MessageType.Error;
    } else if ( type.equalsIgnoreCase( "Fatal" ) ) {
      mType = MessageType.Fatal;
    } else if ( type.equalsIgnoreCase( "Log" ) ) {
      mType = MessageType.Log;
    } else if ( type.equalsIgnoreCase( "MemLog" ) ) {
      mType = MessageType.MemLog;
    } else if ( type.equalsIgnoreCase( "Warning" ) ) {
      mType = MessageType.Warning;
    }
    
    for ( IReportEventHandler h : reportHandlers ) {
      try {
        // The location is built once per handler; a null fileName gives an empty URI rather than
        // an exception here.
        h.message( mType, new FileLocation(createUriFromLocalPath(fileName), lineNo), 
                   textStr, detailStr, time, screenshot, null );
      } catch (Exception e) {
        Logging.logException( e );
      }
    }
  }

  public void handleVerificationStart( String tcname, String name, String fileName, int lineNo, String type )
  {
    // Pushed before notifying so that peek() returns the entry just created.
    verificationLocations.push( new VerificationInfo( fileName, lineNo, type, name ) );
    for ( IReportEventHandler h : reportHandlers ) {
       try {
         h.verificationStarted( verificationLocations.peek().location );
       } catch (Exception e) {
         Logging.logException( e );
       }
       
     }
  }

  public void handleVerificationEnd( String tcname )
  {
    // An end without a matching start returns without notifying any handler.
    if ( verificationLocations.isEmpty() )
      return;
    // Popped once before the loop so that every handler gets the same location.
    ILocation location = verificationLocations.pop().location;
    for ( IReportEventHandler h : reportHandlers )
      try {
        h.verificationEnded( location, null );
      } catch (Exception e) {
        Logging.logException( e );
      }
  }

  public void handleResult( String tcname, TestResultType type, Date time, TestResultMessage[] msg )
  {
    ResultType rType;
    // A result type outside the six mapped here throws before any handler is called, and that
    // exception is not caught in this method.
    switch ( type ) {
      case Failure:
        rType = ResultType.Fail;
        break;
      case ExpectedFailure:
        rType = ResultType.XFail;
        break;
      case Pass:
        rType = ResultType.Pass;
        break;
      case UnexpectedPass:
        rType = ResultType.XPass;
        break;
      case Error:
        rType = ResultType.Error;
        break;
      case Fatal:
        rType = ResultType.Fatal;
        break;
      default:
        throw new RuntimeException( String.format( "Unexpected result type '%s'", type ) );
    }
    
    StringBuffer text = new StringBuffer();
    StringBuffer detail = new StringBuffer();
    String objName = null;
    String propName = null;
    String failedValue = null;

    TableDiffModel tableDiff = null;
    ILocation failedImage = null;
    ILocation screenshot = null;
    // A later part of the same type replaces an earlier one for the screenshot, object, property,
    // table diff, failed image and failed value.
    for ( TestResultMessage m : msg ) {
      if ( m.type == null ) {
        if ( text.length() > 0 ) {
          text.append( "\n" );
        }
        text.append( m.text );
      } else if ( m.type.equals( "DETAILED" ) ) {
        if ( detail.length() > 0 ) {
          detail.append( "\n" );
        }
        detail.append( m.text );
      } else if ( m.type.equals( "file" ) ) {
        screenshot = new UriLocation(createUriFromLocalPath(m.text));
      } else if ( m.type.equals( "object" ) ) {
        objName = m.text;
      } else if ( m.type.equals( "property" ) ) {
        propName = m.text;
      } else if ( m.type.equals( "tablediff" ) ) {
        // The cast expects a "tablediff" part to be a ComplexTestResultMessage carrying a
        // TableDiffModel; any other object here throws ClassCastException.
        tableDiff = (TableDiffModel)((ComplexTestResultMessage)m).msg;
      } else if ( m.type.equals( "failedImage" ) ) {
        // Get the failed image only if it is a failed or expected failed
        if ( rType == ResultType.XFail || rType == ResultType.Fail ) {
          failedImage = new UriLocation(createUriFromLocalPath(m.text));
        }
      } else if ( m.type.equals( "failedValue" ) ) {
        failedValue = m.text;
      }
    }
    String expectedValue = null;
    // Take the expected value from a detail text of the form "'<actual>' and '<expected>'"
    if ( rType == ResultType.XPass 
         || rType == ResultType.Fail 
         || rType == ResultType.Pass 
         || rType == ResultType.XFail ) {
      // The first match in the detail wins, and both quoted parts must be non-empty and contain no
      // quote; for example, a detail of "'5' and '7'" gives an expected value of "7". Error and
      // Fatal results never get an expected value.
      Matcher m = Pattern.compile( "'[^']+' and '([^']+)'" ).matcher( detail );
      if( m.find() )
        expectedValue = m.group( 1 );
    }
    
    ILocation resultLoc = null;
    // Reads the stack without popping it, and the stack must not be empty. A relative name is
    // encoded into a single URI segment by createUriFromLocalPath.
    URI vpUri =  createUriFromLocalPath(verificationLocations.peek().vpName);
    // Scripted verifications leave resultLoc null, because scripted results use the verification's
    // file location instead.
    if ( verificationLocations.peek().verificationType == VerificationInfo.VerificationType.Screenshot 
         || verificationLocations.peek().verificationType == VerificationInfo.VerificationType.Table ) {
      // Screenshot and table results are located by the object name alone, while object results
      // also carry the property name.
      resultLoc = new ObjectNameLocation(vpUri, objName);
    } else if ( verificationLocations.peek().verificationType == VerificationInfo.VerificationType.Object ) {
      resultLoc = new ObjectPropertyLocation(vpUri, objName, propName);
    }
    
    String textStr = text.toString();
    String detailStr = detail.toString();
    for ( IReportEventHandler h : reportHandlers ) {
      try {
        // Dispatches on the innermost open verification, so each handler gets exactly one of the
        // four result calls for this result.
        switch ( verificationLocations.peek().verificationType ) {
          case Scripted:
            h.scriptedResult( rType, verificationLocations.peek().location,
                textStr, detailStr, time, screenshot);
            break;
          case Screenshot:
            h.screenshotResult( rType, resultLoc,
                textStr, detailStr, failedImage, time, screenshot);
            break;
          case Table:
            h.tableResult( rType, resultLoc,
                textStr, detailStr, tableDiff, time, screenshot );
            break;
          case Object:
            h.objectPropertyResult( rType, resultLoc,
                textStr, detailStr, expectedValue, failedValue, time, screenshot);
            break;
        }
      } catch (Exception e) {
        Logging.logException( e );
      }
    }
  }
  
  /**
   * A null path gives an empty URI, and an absolute path gives a file URI. A relative path is
   * URL-encoded as one string, so separators and spaces are escaped; for example, "a/b c" becomes
   * "a%2Fb%20c". That result is a single relative URI segment.
   */
  private static URI createUriFromLocalPath(String localPath) {
    if (localPath == null)
      return URI.create("");
    
    File f = new File(localPath);
    // Whether a path counts as absolute follows the running platform's File rules, so the same
    // string can take either branch on different systems.
    if (f.isAbsolute())
      return f.toURI();
    else {
      String encoded;
      try {
          encoded =  URLEncoder.encode(localPath, "UTF-8");
      } catch (UnsupportedEncodingException e) {
          encoded =  URLEncoder.encode(localPath);
      }
      // URLEncoder turns spaces into '+', which is replaced by %20 for URI syntax; a literal '+'
      // in the path has already been encoded as %2B, so this replacement does not touch it. For
      // example, "x+y z" becomes "x%2By%20z".
      return URI.create(encoded.replace("+", "%20"));
    }
  }
}
