/*
 * Checks that getMD5 keeps leading zero hex digits and that both sinc overloads give exactly 1 at
 * zero.
 */
package com.quarinor.speaker.player.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void md5KeepsLeadingZerosAndSincIsOneAtZero() {
        // MD5("jk8ssl") = 0000000018e6137ac2caab16074784a6
        assertEquals("0000000018e6137ac2caab16074784a6", Utils.getMD5("jk8ssl"));
        assertEquals(1.0, Utils.sinc(0.0), 0);
        assertEquals(1.0f, Utils.sinc(0.0f), 0);
    }
}
