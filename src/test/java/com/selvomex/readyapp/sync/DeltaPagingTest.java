/*
 * Runs a GatewaySyncOperation with a proxied server, task, persistence and cipher, and records the
 * starting sequence number of every gateways request. The server proxy serves page sizes in
 * request order. The overridden toEntity throws a marker exception, so execute stops as soon as it
 * would turn an item into an entity, and fetchPages returns the numbers asked for so far.
 */
package com.selvomex.readyapp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.convert.StringCipher;
import com.selvomex.readyapp.db.model.Gateway;
import com.selvomex.readyapp.db.sync.ExistingObjectsMap;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.server.dto.DeltaSyncStatusData;
import com.selvomex.readyapp.server.dto.GatewayData;
import com.selvomex.readyapp.server.dto.GatewaysData;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Delta download: a page of exactly 5000 items asks for the next page from its MaxUpdateSeqNo. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeltaPagingTest {

    /**
     * One shared instance lets the catch tell the deliberate stop from any other runtime exception
     * by identity; anything else is rethrown.
     */
    private static final RuntimeException APPLYING = new RuntimeException("applying items");

    @SuppressWarnings("unchecked")
    private static <I> I proxy(Class<I> type, java.lang.reflect.InvocationHandler handler) {
        return (I) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /** Pages of the given sizes; returns the sequence numbers the operation asked from. */
    private static List<Long> fetchPages(final int... pageSizes) throws Exception {
        final List<Long> asked = new ArrayList<>();
        ServerApi server = proxy(ServerApi.class, (p, method, args) -> {
            if (method.getReturnType() == DeltaSyncStatusData.class) {
                DeltaSyncStatusData status = new DeltaSyncStatusData();
                status.maxDeleteUpdateSeqId = 7;
                status.maxCreateUpdateSeqNo = 99999;
                return status;
            }
            // The nth gateways request gets pageSizes[n-1] empty items and a maxUpdateSeqNo of
            // 5000·n, so the second page reports 10000. A request beyond the given sizes would
            // index past the array.
            if (method.getReturnType() == GatewaysData.class) {
                asked.add((Long) args[1]);
                GatewaysData page = new GatewaysData();
                page.gateways = new ArrayList<>();
                for (int i = 0; i < pageSizes[asked.size() - 1]; i++) page.gateways.add(new GatewayData());
                page.maxUpdateSeqNo = 5000L * asked.size();
                return page;
            }
            // Any other server call fails the run, so the operation may use only these two calls.
            throw new UnsupportedOperationException(method.getName());
        });
        final SyncSession.ProgressTracker progress = new SyncSession.ProgressTracker(1);
        // The task reports a one-unit progress tracker and is never cancelled; the DAO,
        // persistence and cipher proxies answer every other call with null.
        SyncSession.SyncTask task = proxy(SyncSession.SyncTask.class, (p, method, args) ->
                method.getName().equals("getProgress") ? progress : method.getName().equals("isCancelled") ? false : null);
        final Dao<?, ?> dao = proxy(Dao.class, (p, method, args) -> null);
        PersistenceManager persistence = proxy(PersistenceManager.class, (p, method, args) ->
                method.getName().equals("getTypedDao") ? dao : null);
        StringCipher cipher = proxy(StringCipher.class, (p, method, args) -> null);

        GatewaySyncOperation operation = new GatewaySyncOperation(task, persistence, server, cipher, new ExistingObjectsMap<Gateway>(), 7) {
            @Override
            protected Gateway toEntity(GatewayData dataItem) {
                throw APPLYING;
            }
        };
        try {
            operation.execute();
            // Reaching this line means execute returned without turning any item into an entity.
            fail("no items applied");
        } catch (RuntimeException e) {
            if (e != APPLYING) throw e;
        }
        return asked;
    }

    @Test
    public void fullPageAsksForTheNextPageFromItsMaxSeqNo() throws Exception {
        // The first request starts from 7. The first full page of 5000 leads to a request from its
        // 5000, the second full page leads to one from 10000, and the third page, with 12 items,
        // ends paging. All three requests must come before the first toEntity call throws.
        assertEquals(Arrays.asList(7L, 5000L, 10000L), fetchPages(5000, 5000, 12));
    }

    @Test
    public void shorterPageEndsPaging() throws Exception {
        // A page of 4999 items, one short of a full page, stops paging after the first request.
        assertEquals(Arrays.asList(7L), fetchPages(4999));
    }
}
