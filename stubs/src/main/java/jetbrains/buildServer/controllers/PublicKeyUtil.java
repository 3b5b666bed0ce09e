// Stand-in for TeamCity's form public key check (the host program can't be had): a form posts the
// public key it was shown with; another key (or none) means the form is out of date.
package jetbrains.buildServer.controllers;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.serverSide.crypt.RSACipher;

import org.jdom.Element;

public final class PublicKeyUtil {
    public static boolean isPublicKeyExpired(HttpServletRequest request) {
        return !RSACipher.getHexEncodedPublicKey().equals(request.getParameter("publicKey"));
    }

    public static void writePublicKeyExpiredError(Element xmlResponse) {
        ActionErrors errors = new ActionErrors();
        errors.addError("publicKeyExpired", "The page is out of date, reload it");
        errors.serialize(xmlResponse);
    }
}
