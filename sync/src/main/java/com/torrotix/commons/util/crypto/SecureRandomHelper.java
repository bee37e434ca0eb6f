package com.torrotix.commons.util.crypto;

import java.security.SecureRandom;

public class SecureRandomHelper {

    /**
     * A new, self-seeded generator for each caller, so callers do not contend for one instance.
     */
    public static SecureRandom createNewSecureRandom() {
        return new SecureRandom();
    }
}
