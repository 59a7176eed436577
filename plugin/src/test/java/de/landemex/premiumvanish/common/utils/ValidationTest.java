/*
 * Checks that the Validation checks pass on non-null and true values and otherwise throw
 * IllegalArgumentException. The message is empty in the cases with no leading string, and is the
 * leading string, such as "missing" or "wrong", when one is given.
 */
package de.landemex.premiumvanish.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ValidationTest {

    @Test
    void nullAndFalseThrowWithTheGivenMessage() {
        assertDoesNotThrow(() -> Validation.checkNotNull("a", 1));
        assertDoesNotThrow(() -> Validation.checkIsTrue(true, true));
        assertEquals("", assertThrows(IllegalArgumentException.class,
                () -> Validation.checkNotNull(1, null)).getMessage());
        assertEquals("", assertThrows(IllegalArgumentException.class,
                () -> Validation.checkIsTrue(true, false)).getMessage());
        assertEquals("missing", assertThrows(IllegalArgumentException.class,
                () -> Validation.checkNotNull("missing", "a", null)).getMessage());
        assertEquals("wrong", assertThrows(IllegalArgumentException.class,
                () -> Validation.checkIsTrue("wrong", false)).getMessage());
    }
}
