/*
 * Turns a parsed verification delegate into the matching verification object by checking its
 * runtime type against the screenshot, object-property and table delegates in that order.
 */
package com.cyvafen.squish.internal.verificationpoint;

import com.cyvafen.squish.internal.verificationpoint.parser.IVerificationDelegate;
import com.cyvafen.squish.internal.verificationpoint.parser.ObjectPropertyVerificationDelegate;
import com.cyvafen.squish.internal.verificationpoint.parser.ScreenshotVerificationDelegate;
import com.cyvafen.squish.internal.verificationpoint.parser.TableVerificationDelegate;
import com.cyvafen.squish.model.verificationpoint.IVerification;

public class VerificationFactory {

	public static IVerification fromParsed(final IVerificationDelegate parseModel) {
		if (parseModel instanceof ScreenshotVerificationDelegate) {
			return new ScreenshotVerification((ScreenshotVerificationDelegate) parseModel);
		} else if (parseModel instanceof ObjectPropertyVerificationDelegate) {
			return new ObjectPropertiesVerification((ObjectPropertyVerificationDelegate) parseModel);
		} else if (parseModel instanceof TableVerificationDelegate){
			return new TableVerification((TableVerificationDelegate)parseModel);
		} else {
			// Reached for any other delegate type and also for null, since instanceof is false for
			// null.
			throw new UnsupportedOperationException("Unsupported IVerificationParseModel type");
		}
	}

}
