/*
 * Runs CellCollector against Robolectric's telephony shadow. Set-up gives an operator code, an LTE
 * network type and a GSM cell location. Each test then swaps the cell list, the location or the
 * whole TelephonyManager. The checks cover the callback count, which cells are kept, and the
 * signal-strength listener used when no cell list is available.
 */
package cn.jiguang.cellinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class CellCollectorTest {

    /**
     * Counts onFinished calls, so tests can check that each collection finishes exactly once.
     */
    static final class Callback implements CellInfoCallback {
        int calls;

        @Override
        public void onFinished() {
            calls++;
        }
    }

    private final Callback callback = new Callback();
    private TelephonyManager telephony;
    private ShadowTelephonyManager shadowTelephony;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowTelephony = shadowOf(telephony);
        shadowTelephony.setNetworkOperator("46001");
        shadowTelephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(10, 20);
        shadowTelephony.setCellLocation(location);
    }

    /**
     * Swaps in the shadowed TelephonyManager, so the data set on the shadow is what the collector
     * reads.
     */
    private CellCollector collector() {
        CellCollector collector = new CellCollector(RuntimeEnvironment.getApplication(), callback);
        collector.telephonyManager = telephony;
        return collector;
    }

    private static CellInfo gsm(int cid) {
        return CellInfoGsmBuilder.newBuilder()
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(cid).setLac(1).build()).build();
    }

    private static CellInfo lte(int ci) {
        return CellInfoLteBuilder.newBuilder()
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(ci).setTac(1).build()).build();
    }

    private static CellInfo wcdma(int cid) {
        return CellInfoWcdmaBuilder.newBuilder()
                .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setCid(cid).setLac(1).build()).build();
    }

    /**
     * Runs one collection over the given cells and returns how many the collector kept.
     */
    private int collectedCount(CellInfo... cells) {
        shadowTelephony.setAllCellInfo(Arrays.asList(cells));
        CellCollector collector = collector();
        collector.collectCells();
        assertNotNull(collector.getCells());
        return collector.getCells().length();
    }

    @Test
    public void collectCellsAlwaysCallsBack() {
        // Used straight from the constructor, the collector still calls back exactly once and has
        // no cell array.
        CellCollector collector = new CellCollector(RuntimeEnvironment.getApplication(), callback);
        collector.collectCells();
        assertEquals(1, callback.calls);
        assertNull(collector.getCells());
    }

    @Test
    public void cellIdRangeDependsOnTheRadioType() {
        // For GSM, cell id 65535 is dropped and 65534 kept. For LTE, 268435455 is dropped and
        // 268435454 kept. WCDMA keeps 65535, so the accepted range depends on the radio type.
        assertEquals(0, collectedCount(gsm(65535)));
        assertEquals(1, collectedCount(gsm(65534)));
        assertEquals(0, collectedCount(lte(268435455)));
        assertEquals(1, collectedCount(lte(268435454)));
        assertEquals(1, collectedCount(wcdma(65535)));
        // Each of the five collections called back once.
        assertEquals(5, callback.calls);
    }

    @Test
    public void identicalCellsAreKeptOnce() {
        // Two GSM cells and one LTE cell, all with id 5 and area 1, yield a single kept cell.
        assertEquals(1, collectedCount(gsm(5), gsm(5), lte(5)));
    }

    @Test
    public void withoutCellLocationItCallsBackAtOnce() {
        // Without a cell location the collector finishes at once and registers no listener.
        shadowTelephony.setCellLocation(null);
        CellCollector collector = collector();
        collector.collectCells();
        assertEquals(1, callback.calls);
        assertNull(shadowTelephony.getListener());
    }

    @Test
    public void withoutCellListItListensAndTheListenerSavesTheServingCell() {
        // An empty cell list makes the collector listen for signal strength instead of finishing.
        shadowTelephony.setAllCellInfo(Collections.<CellInfo>emptyList());
        CellCollector collector = collector();
        collector.collectCells();
        assertEquals(0, callback.calls);

        SignalStrengthListener listener = (SignalStrengthListener) shadowTelephony.getListener();
        assertSame(collector, listener.collector);
        SignalStrength strength = SignalStrengthBuilder.newBuilder().build();
        // One reading finishes the collection and saves the serving cell. E.g. an ASU of 10 would
        // be kept as -113 + 20 = -93 dBm.
        listener.onSignalStrengthsChanged(strength);

        assertEquals(1, callback.calls);
        assertEquals(1, collector.getCells().length());
        // the serving cell's ASU reading is kept in dBm, as the neighbouring cells' are
        assertEquals(-113 + 2 * strength.getGsmSignalStrength(), collector.signalStrength);
    }

    @Test
    public void aFailingNeighbourQueryStillSavesTheServingCellAndStopsListening() {
        CellCollector collector = collector();
        // The subclass keeps the real cell location but throws SecurityException from the
        // neighbour query.
        collector.telephonyManager = new TelephonyManager(RuntimeEnvironment.getApplication()) {
            @Override
            public CellLocation getCellLocation() {
                return telephony.getCellLocation();
            }

            @Override
            public List<NeighboringCellInfo> getNeighboringCellInfo() {
                throw new SecurityException("no location permission");
            }
        };
        collector.collectCells();
        ShadowTelephonyManager shadow = shadowOf(collector.telephonyManager);

        // The failure must not block the reading. The serving cell is still saved and the callback
        // fires once, and event flags of 0 show the listener was removed.
        shadow.getListener().onSignalStrengthsChanged(SignalStrengthBuilder.newBuilder().build());

        assertEquals(1, callback.calls);
        assertEquals(1, collector.getCells().length());
        assertEquals(0, shadow.getEventFlags());
    }
}
