/*
 * Turns a stored password of the form {algorithm}text back into plain text, and base64 is the only
 * algorithm it accepts. A malformed input or text that will not decode throws
 * InvalidPasswordDecodingException. Any other algorithm throws
 * UnsupportedCryptoAlgorithmException.
 */
package com.ibm.lwi.security.crypto;

import com.ibm.lwi.security.crypto.exceptions.InvalidPasswordDecodingException;
import com.ibm.lwi.security.crypto.exceptions.UnsupportedCryptoAlgorithmException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Logger;

/**
 * An encoded password is {algorithm}text. The one algorithm known is base64: the Base64 of the
 * password's UTF-8 bytes.
 */
public class PasswordUtil
{
    private static final String CLASS_NAME = PasswordUtil.class.getName();
    private static final Logger logger = Logger.getLogger(PasswordUtil.class.getPackage().getName());

    private static final String BASE64 = "base64";

    public static String decode(String encodedPassword)
        throws InvalidPasswordDecodingException, UnsupportedCryptoAlgorithmException
    {
        logger.entering(CLASS_NAME, "decode");

        // A null input gets -1 here, so it takes the same malformed-form error as a string without
        // '}'. The end < 0 test runs first, so startsWith is never called on null.
        int end = (encodedPassword == null ? -1 : encodedPassword.indexOf('}'));

        if (end < 0 || !encodedPassword.startsWith("{"))
        {
            throw new InvalidPasswordDecodingException("the password is not in the form {algorithm}text");
        }

        // For "{base64}abc" the brace is at 7, so the algorithm is the text from 1 to 7 and the
        // payload starts at 8. The match is case-sensitive, so "{BASE64}" is refused.
        String algorithm = encodedPassword.substring(1, end);

        if (!BASE64.equals(algorithm))
        {
            throw new UnsupportedCryptoAlgorithmException("unknown algorithm: " + algorithm);
        }

        try
        {
            String decodedPassword =
                new String(Base64.getDecoder().decode(encodedPassword.substring(end + 1)), StandardCharsets.UTF_8);

            // The password itself is never logged.
            logger.exiting(CLASS_NAME, "decode");
            return decodedPassword;
        }
        catch(IllegalArgumentException e)
        {
            // The JDK decoder throws IllegalArgumentException on characters outside the Base64
            // alphabet, such as the space or '!' in "not base64!". That error is turned into the
            // checked decoding exception.
            throw new InvalidPasswordDecodingException("the text is not valid " + BASE64 + ": " + e.getMessage());
        }
    }
}
