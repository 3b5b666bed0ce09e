/*
 * Turns a parsed verification delegate into its verification object by checking the delegate's
 * runtime type. Screenshot, object property and table delegates each go to the matching
 * constructor, while a Titan parser already holds its verification and is asked for it. Any other
 * type, null included, throws UnsupportedOperationException.
 */
package com.cyvafen.squish.internal.verificationpoint;

import com.cyvafen.squish.internal.verificationpoint.parser.IVerificationDelegate;
import com.cyvafen.squish.internal.verificationpoint.parser.ObjectPropertyVerificationDelegate;
import com.cyvafen.squish.internal.verificationpoint.parser.ScreenshotVerificationDelegate;
import com.cyvafen.squish.internal.verificationpoint.parser.TableVerificationDelegate;
import com.cyvafen.squish.internal.verificationpoint.parser.TitanVerificationParser;
import com.cyvafen.squish.model.verificationpoint.IVerification;

public class VerificationFactory {

    public static IVerification fromParsed(IVerificationDelegate parseModel) {
        // Checks run in this order, so an object matching several delegate types takes the first
        // branch it matches.
        if (parseModel instanceof ScreenshotVerificationDelegate) {
            return new ScreenshotVerification((ScreenshotVerificationDelegate) parseModel);
        } else if (parseModel instanceof ObjectPropertyVerificationDelegate) {
            return new ObjectPropertiesVerification((ObjectPropertyVerificationDelegate)parseModel);
        } else if (parseModel instanceof TableVerificationDelegate) {
        	return new TableVerification((TableVerificationDelegate) parseModel);
        } else if (parseModel instanceof TitanVerificationParser) {
        	return ((TitanVerificationParser) parseModel).getVerification();
        } else {
            throw new UnsupportedOperationException("Unsupported IVerificationParseModel type");
        }
     }

}
