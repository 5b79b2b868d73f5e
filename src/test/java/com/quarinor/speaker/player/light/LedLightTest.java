/*
 * Setting a colour already in use on a new LED mask still reaches the driver. Mask 0x3 and then
 * 0xC with colour 0xC80000 leave the shadow holding mask 0xC and that colour.
 */
package com.quarinor.speaker.player.light;

import static org.junit.Assert.assertEquals;

import host.ShadowLedLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LedLightTest {

    @Test
    public void aColourAlreadySetReachesOtherLeds() {
        LedLight.setColor(0x3, 0xC80000);
        LedLight.setColor(0xC, 0xC80000);
        assertEquals(0xC, ShadowLedLight.getLedMask());
        assertEquals(0xC80000, ShadowLedLight.getColor());
    }
}
