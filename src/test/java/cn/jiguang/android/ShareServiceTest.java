/*
 * Checks that ShareServiceProxy carries each IShareService call to a local stub and brings the
 * results back, null arguments and null results included. The stub Service records the last
 * package, request id, retry delay and pushed values it was given. That lets each test see which
 * arguments arrived on the other side.
 */
package cn.jiguang.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareServiceTest {

    /** A caller's service: answers from what it was last pushed. */
    static final class Service extends ShareServiceStub {
        final IBinder child = new Binder();
        ShareValues pushed;
        int lastRequestId;
        int lastRetryDelayed;
        String lastPackage;

        /**
         * Answers with a copy of the asked possibilities, overwritten by the pushed values with
         * nulls not erasing. E.g. asked k=old, l=1 against pushed k=v, n=2, none=null gives k=v,
         * n=2, l=1, and the typed null for none is not added.
         */
        @Override
        public ShareValues fetchValues(String packageName, ShareValues possibilities, int retryDelayed) {
            lastPackage = packageName;
            lastRetryDelayed = retryDelayed;
            return possibilities == null ? null : new ShareValues(possibilities).mergeFrom(pushed, false);
        }

        /**
         * Gives true only when retry is set and the values arrived non-null. This lets the test
         * tell that both the flag and a null crossed over.
         */
        @Override
        public boolean pushValues(String packageName, ShareValues values, boolean retry, int requestId) {
            lastPackage = packageName;
            lastRequestId = requestId;
            pushed = values;
            return retry && values != null;
        }

        @Override
        public boolean isAvailable() {
            return pushed != null;
        }

        @Override
        public IBinder queryService(String action, String param) {
            return "child".equals(action) && "p".equals(param) ? child : null;
        }
    }

    @Test
    public void proxyCarriesEachCallThroughTheBinder() throws Exception {
        Service service = new Service();
        // asInterface on a local stub hands back the same object. A null binder gives null.
        assertSame(service, ShareServiceStub.asInterface(service));
        assertNull(ShareServiceStub.asInterface(null));

        IShareService proxy = new ShareServiceProxy(service);
        assertSame(service, proxy.asBinder());
        // Nothing has been pushed yet, so the stub reports unavailable.
        assertFalse(proxy.isAvailable());

        ShareValues values = new ShareValues().putString("k", "v").putInt("n", 2).putString("none", null);
        assertTrue(proxy.pushValues("pkg", values, true, 42));
        assertEquals(values, service.pushed);
        assertEquals(42, service.lastRequestId);
        assertTrue(proxy.isAvailable());

        ShareValues fetched = proxy.fetchValues("other", new ShareValues().putString("k", "old").putLong("l", 1L), 9);
        assertEquals(new ShareValues().putString("k", "v").putInt("n", 2).putLong("l", 1L), fetched);
        assertEquals("other", service.lastPackage);
        assertEquals(9, service.lastRetryDelayed);

        // The stub's own child binder object comes back for "child"/"p". Any other parameter gives
        // null.
        assertSame(service.child, proxy.queryService("child", "p"));
        assertNull(proxy.queryService("child", "q"));
    }

    @Test
    public void proxyCarriesNullValuesBothWays() throws Exception {
        Service service = new Service();
        IShareService proxy = new ShareServiceProxy(service);
        service.pushed = new ShareValues();

        // A null push reaches the stub as null, replacing the values set above, and returns false
        // even with retry set.
        assertFalse(proxy.pushValues("pkg", null, true, 1));
        assertNull(service.pushed);
        assertNull(proxy.fetchValues("pkg", null, 0));
        // With retry false, the result is false even for non-null values.
        assertFalse(proxy.pushValues("pkg", new ShareValues(), false, 2));
    }
}
