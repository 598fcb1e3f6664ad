/*
 * Feeds semicolon-separated QR texts to PcSettings.parseQrString and checks either the parsed
 * fields or the null returned when a text is refused.
 */
package com.selvomex.readyapp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The QR text: accepted field counts, the fallback addresses and the optional router fields. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PcSettingsTest {

    @Test
    public void sixteenFieldsGiveServerFallbacksAndRouter() {
        // This text has sixteen fields. The seventh to ninth give the fallback addresses, with the
        // empty eighth left out; the tenth is the router URI and the fifteenth its encryption key.
        PcSettings settings = PcSettings.parseQrString(
                "KAM;https://server.test:8443/ready;AB12;tok;4000;Utility;10.0.0.1;;10.0.0.3;wss://router.test/ws;CD34;srv;mob;net;key;x");

        assertEquals("server.test", settings.serviceUrl.getHost());
        assertEquals(8443, settings.serviceUrl.getPort());
        assertEquals("tok", settings.authToken);
        assertEquals(4000, settings.dicoveryPort);
        assertEquals("Utility", settings.utilityName);
        assertEquals(Arrays.asList("10.0.0.1", "10.0.0.3"), settings.getFallbackIpAddresses());
        assertEquals("wss://router.test/ws", settings.wsUri.toString());
        assertEquals("key", settings.wsEncryptionKey);
    }

    @Test
    public void emptyRouterFieldLeavesRouterUnset() {
        // This text also has sixteen fields, but the tenth, the router field, is empty.
        PcSettings settings = PcSettings.parseQrString("KAM;https://s.test/r;AB;t;0;U;;;;;;;;;;");
        assertNull(settings.wsUri);
    }

    @Test
    public void wrongFieldCountOrBadPortIsRefused() {
        // These texts have three, nine and five fields; the last one also carries a non-numeric
        // port.
        assertNull(PcSettings.parseQrString("KAM;https://s.test/r;AB"));
        assertNull(PcSettings.parseQrString("KAM;https://s.test/r;AB;t;0;U;a;b;c"));
        assertNull(PcSettings.parseQrString("KAM;https://s.test/r;AB;t;port"));
    }
}
