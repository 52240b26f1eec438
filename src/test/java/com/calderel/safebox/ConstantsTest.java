/*
 * Checks that Constants.isDefaultPassword accepts only exact default strings: no trimming, blanks
 * rejected, and null returns false rather than throwing.
 */
package com.calderel.safebox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConstantsTest {

    @Test
    public void isDefaultPasswordMatchesOnlyTheDefaultsExactly() {
        assertTrue(Constants.isDefaultPassword("2358"));
        assertTrue(Constants.isDefaultPassword("3985"));
        assertFalse(Constants.isDefaultPassword("1234"));
        assertFalse(Constants.isDefaultPassword(" 2358"));
        assertFalse(Constants.isDefaultPassword("   "));
        assertFalse(Constants.isDefaultPassword(null));
    }
}
