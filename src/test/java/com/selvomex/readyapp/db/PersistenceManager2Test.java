/*
 * Checks the key lifecycle of PersistenceManager2. loadKeys with a code opens the manager and
 * keeps the database key stored, while forgetKeys and wipe close it. A later manager on the same
 * file reopens only with the same code, unless wipe removed the stored key first, in which case
 * any code creates a new one.
 */
package com.selvomex.readyapp.db;

import android.content.Context;

import com.selvomex.readyapp.db.convert.StringCipher;
import com.selvomex.readyapp.error.ResourceException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PersistenceManager2Test {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void databaseKeyFromCodeSurvivesLogoutAndWrongCodeIsRefused() throws ResourceException {
        PersistenceManager2 first = new PersistenceManager2(context, "test.sqlite");
        assertTrue(first.loadKeys("1234"));
        // Kept to prove below that a second manager on the same file, given the same code,
        // decrypts it.
        String stored = first.getCipher().encrypt("meter 68500643");
        assertNotEquals("meter 68500643", stored);

        // Logout forgets the in-memory keys only.
        first.forgetKeys();
        assertFalse(first.isOpen());

        PersistenceManager2 second = new PersistenceManager2(context, "test.sqlite");
        // A wrong code returns false and leaves the manager closed rather than throwing.
        assertFalse(second.loadKeys("4321"));
        assertFalse(second.isOpen());
        assertTrue(second.loadKeys("1234"));
        StringCipher cipher = second.getCipher();
        assertEquals("meter 68500643", cipher.decrypt(stored));
    }

    /**
     * A second loadKeys on an open manager throws ResourceException, even with the code that
     * opened it.
     */
    @Test(expected = ResourceException.class)
    public void secondCodeWhileOpenIsRejected() throws ResourceException {
        PersistenceManager2 pm = new PersistenceManager2(context, "test.sqlite");
        assertTrue(pm.loadKeys("1234"));
        pm.loadKeys("1234");
    }

    @Test
    public void wipeDropsKeysSoAnyNewCodeCreatesAFreshKey() throws ResourceException {
        PersistenceManager2 pm = new PersistenceManager2(context, "test.sqlite");
        assertTrue(pm.loadKeys("1234"));
        String stored = pm.getCipher().encrypt("secret");
        pm.wipe();

        assertFalse(pm.isOpen());
        assertFalse(pm.hasStoredKeys());
        assertTrue(pm.loadKeys("9999"));
        assertTrue(pm.hasStoredKeys());
        // Decrypting the old text would be answered from the manager's plain-text cache, so the
        // fresh key shows in what it makes of the same text.
        assertNotEquals(stored, pm.getCipher().encrypt("secret"));
    }
}
