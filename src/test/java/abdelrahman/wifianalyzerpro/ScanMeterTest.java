package abdelrahman.wifianalyzerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanMeterTest {

    @Test
    public void freeScansStopAtTheDailyAllowanceAndOneBonusOpensOneMore() {
        Context c = RuntimeEnvironment.getApplication();
        assertTrue(ScanMeter.getScanStatus(c, false).isAllowed());
        ScanMeter.incrementScanCount(c);
        ScanMeter.ScanStatus capped = ScanMeter.getScanStatus(c, false);
        assertEquals(ScanMeter.ScanLimitState.DAILY_CAP, capped.state);
        assertTrue(ScanMeter.getScanStatus(c, true).isAllowed());

        assertTrue(ScanMeter.consumeBonus(c));
        assertFalse(ScanMeter.consumeBonus(c));
        assertTrue(ScanMeter.getScanStatus(c, false).isAllowed());
        ScanMeter.incrementScanCount(c);
        assertFalse(ScanMeter.getScanStatus(c, false).isAllowed());
    }
}
