/*
 * Checks that each Logger call reaches android.util.Log, as captured by Robolectric's ShadowLog,
 * at the matching priority. Every entry carries DefaultLogger's common tag. The caller's tag and
 * message are folded into the message text, and a passed throwable is kept as the same object.
 */
package cn.jiguang.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Before
    public void clearLog() {
        // ShadowLog is static, so entries left by earlier tests would break the one-entry count.
        ShadowLog.clear();
    }

    private static void assertLogged(int level, String tag, String msg, Throwable throwable) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // A call that logs twice, or not at all, fails here.
        assertEquals(1, logs.size());
        // Cleared after reading, so the next call in the same test is counted from zero.
        ShadowLog.clear();
        ShadowLog.LogItem item = logs.get(0);
        assertEquals(level, item.type);
        assertEquals(new DefaultLogger().getCommonTag(), item.tag);
        assertTrue(item.msg, item.msg.contains(tag) && item.msg.contains(msg));
        // Checks identity, not merely an equal exception.
        assertSame(throwable, item.throwable);
    }

    @Test
    public void infoReachesAndroidLogWithCallersTagAndMessage() {
        Logger.info("Caller", "hello");
        assertLogged(Log.INFO, "Caller", "hello", null);
    }

    @Test
    public void eachCallLogsAtItsLevel() {
        Logger.verbose("T", "v1");
        assertLogged(Log.VERBOSE, "T", "v1", null);
        // Each Alt variant is expected at the same priority as its plain partner.
        Logger.verboseAlt("T", "v2");
        assertLogged(Log.VERBOSE, "T", "v2", null);
        Logger.debug("T", "d1");
        assertLogged(Log.DEBUG, "T", "d1", null);
        Logger.debugAlt("T", "d2");
        assertLogged(Log.DEBUG, "T", "d2", null);
        Logger.infoAlt("T", "i2");
        assertLogged(Log.INFO, "T", "i2", null);
        Logger.warn("T", "w1");
        assertLogged(Log.WARN, "T", "w1", null);
        Logger.warnAlt("T", "w2");
        assertLogged(Log.WARN, "T", "w2", null);
        Logger.error("T", "e1");
        assertLogged(Log.ERROR, "T", "e1", null);
        Logger.errorAlt("T", "e2");
        assertLogged(Log.ERROR, "T", "e2", null);
    }

    @Test
    public void eachThrowableCallLogsAtItsLevelWithTheThrowable() {
        // A single instance, so assertSame can show it was passed through unchanged.
        Throwable t = new IllegalStateException();
        Logger.verbose("T", "v", t);
        assertLogged(Log.VERBOSE, "T", "v", t);
        Logger.debug("T", "d", t);
        assertLogged(Log.DEBUG, "T", "d", t);
        Logger.info("T", "i", t);
        assertLogged(Log.INFO, "T", "i", t);
        Logger.warn("T", "w", t);
        assertLogged(Log.WARN, "T", "w", t);
        Logger.warnAlt("T", "w2", t);
        assertLogged(Log.WARN, "T", "w2", t);
        Logger.error("T", "e", t);
        assertLogged(Log.ERROR, "T", "e", t);
        Logger.errorAlt("T", "e2", t);
        assertLogged(Log.ERROR, "T", "e2", t);
    }
}
