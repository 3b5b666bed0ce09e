// Stand-in for TeamCity's RSA cipher (the host program can't be had): one key pair for the
// server's life; forms carry its public key.
package jetbrains.buildServer.serverSide.crypt;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;

public final class RSACipher {
    private static final RSAPublicKey PUBLIC_KEY = generate();

    private static RSAPublicKey generate() {
        try {
            return (RSAPublicKey) KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getHexEncodedPublicKey() {
        return PUBLIC_KEY.getModulus().toString(16);
    }
}
