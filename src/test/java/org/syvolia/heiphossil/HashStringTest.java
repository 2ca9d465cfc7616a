package org.syvolia.heiphossil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HashStringTest {

    // Parameters are found both by name and by the number the code writes; hashString joins the two.
    @Test
    public void namesHashToTheIdsTheCodeUses() {
        assertEquals(-1785122625, MainActivity.hashString("battery.soc"));
        assertEquals(1527828097, MainActivity.hashString("power_mng.is_heiphoss"));
        assertEquals(-781788851, MainActivity.hashString("flash_rtc.time_stamp"));
        assertEquals(-546397919, MainActivity.hashString("bat_mng_struct.profile_pdc"));
        assertEquals(1308941653, MainActivity.hashString("battery.soc_update_since"));
        assertEquals(-339335369, MainActivity.hashString("android_description"));
    }
}
