/*
 * Checks that MtDebug's switch gates all output and that each level maps to one Android log
 * priority.
 */
package jp.co.melvinor.mtdebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MtDebugTest {
    private static void logAll() {
        MtDebug.trace("MtDebugTest", "trace");
        MtDebug.info("MtDebugTest", "info");
        MtDebug.warning("MtDebugTest", "warning");
        MtDebug.error("MtDebugTest", "error");
        // A null message at info level adds no entry, so only four items are expected below.
        MtDebug.info("MtDebugTest", null);
    }

    @Test
    public void logsAtEachLevelOnlyOnceEnabled() {
        MtDebug.SetEnable(false);
        logAll();
        // Nothing is recorded while logging is disabled, so the list read after enabling holds
        // only the second round.
        assertTrue(ShadowLog.getLogsForTag("MtDebugTest").isEmpty());

        MtDebug.SetEnable(true);
        logAll();
        List<Integer> levels = new ArrayList<Integer>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MtDebugTest")) {
            levels.add(item.type);
        }
        // trace, info, warning and error map to VERBOSE, INFO, WARN and ERROR in that order.
        assertEquals(Arrays.asList(Log.VERBOSE, Log.INFO, Log.WARN, Log.ERROR), levels);
    }
}
