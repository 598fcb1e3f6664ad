/*
 * Checks that BaseSyncManager.checkServerVersion accepts server versions at both ends of the
 * window and throws DefaultAppException for versions outside it. Each call gets a fresh proxy
 * ServerApi that answers only fetchVersion, with a VersionData holding the given string, and a
 * proxy SyncSession.SyncTask whose every method returns null. Both tests share one manager
 * instance whose doSync does nothing.
 */
package com.selvomex.readyapp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.selvomex.readyapp.error.DefaultAppException;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.server.dto.VersionData;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The server REST API version must lie in [1.7.1, 1.7.3]. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServerVersionWindowTest {

    /**
     * The anonymous subclass exists only to supply an empty doSync. Null constructor arguments
     * suffice here because these tests call nothing but checkServerVersion.
     */
    private static final BaseSyncManager MANAGER = new BaseSyncManager(null, null) {
        @Override
        void doSync() {
        }
    };

    private static ServerApi serverAt(final String version) {
        return (ServerApi) Proxy.newProxyInstance(ServerApi.class.getClassLoader(), new Class<?>[]{ServerApi.class},
                (proxy, method, args) -> {
                    // Any other ServerApi method throws with its own name as the message, so if
                    // checkServerVersion starts calling a second endpoint the failure names it.
                    if (!method.getName().equals("fetchVersion")) throw new UnsupportedOperationException(method.getName());
                    VersionData data = new VersionData();
                    data.version = version;
                    return data;
                });
    }

    private static SyncSession.SyncTask task() {
        return (SyncSession.SyncTask) Proxy.newProxyInstance(SyncSession.SyncTask.class.getClassLoader(),
                new Class<?>[]{SyncSession.SyncTask.class}, (proxy, method, args) -> null);
    }

    @Test
    public void versionsInsideTheWindowAreAccepted() throws Exception {
        // A compareTo result of 0 means the returned Version equals what the server reported:
        // "1.7.1" in gives Version 1.7.1 out, and likewise for the upper bound "1.7.3".
        assertEquals(0, MANAGER.checkServerVersion(serverAt("1.7.1"), task()).compareTo(new app.util.Version("1.7.1")));
        assertEquals(0, MANAGER.checkServerVersion(serverAt("1.7.3"), task()).compareTo(new app.util.Version("1.7.3")));
    }

    @Test
    public void versionsOutsideTheWindowAreRefused() {
        // The cases are one patch below the lower bound, one patch above the upper bound and one
        // minor step above it. Each must throw, or fail is reached.
        for (String version : new String[]{"1.7.0", "1.7.4", "1.8.0"}) {
            try {
                MANAGER.checkServerVersion(serverAt(version), task());
                fail("accepted server version " + version);
            } catch (DefaultAppException expected) {
                // version mismatch
            }
        }
    }
}
