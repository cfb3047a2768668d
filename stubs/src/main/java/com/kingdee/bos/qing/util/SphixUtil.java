/*
 * Stand-in for the analysis platform's guard of the light-app "li" licence token. It holds no key
 * and decodes nothing: every token is refused as an invalid cipher text.
 */
package com.kingdee.bos.qing.util;

import org.bouncycastle.crypto.InvalidCipherTextException;

public class SphixUtil {

    public static String aa(String value) throws InvalidCipherTextException {
        throw new InvalidCipherTextException("Licence token refused");
    }
}
