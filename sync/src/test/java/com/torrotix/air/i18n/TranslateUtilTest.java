/*
 * TranslateUtil.i18n, given a key with no bundle entry, fills the key from its arguments: %s takes
 * arguments in order, and %1 takes the first argument.
 */
package com.torrotix.air.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TranslateUtilTest {

    @Test
    void keyWithoutBundleIsFilledFromArguments() {
        assertEquals("copy a to b, a again", TranslateUtil.i18n("copy %s to %s, %1 again", "a", "b"));
        // Null arguments leave the placeholders as written.
        assertEquals("value %s and %2", TranslateUtil.i18n("value %s and %2", null, null));
    }

    @Test
    void percentZeroStaysAsWritten() {
        // %0 is not an index, so it stays in the text.
        assertEquals("50%0 off", TranslateUtil.i18n("50%0 off", "a"));
    }
}
