/*
 * Exercises the encrypted meter tables of PersistenceManager2. openWithCode opens meters.sqlite
 * with code 1234 before each test, and rows are then created through the manager's DAOs. Each test
 * checks what those DAOs read back, or what deletes and a reset leave behind. The two read paths
 * differ: getTypedDao returns column values as stored, while queryList with a prepared query
 * returns plain values.
 */
package com.selvomex.readyapp.db;

import android.content.Context;

import com.selvomex.readyapp.db.dao.MeterDaoImpl;
import com.selvomex.readyapp.db.model.Customer;
import com.selvomex.readyapp.db.model.Group;
import com.selvomex.readyapp.db.model.GroupMeterRelation;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.MeterUpdatePackage;
import com.selvomex.readyapp.db.model.PresentationProperty;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Meters in the encrypted store: encrypted columns, the group query, the delete cascades and the wipe. */
@RunWith(RobolectricTestRunner.class)
public class MeterStoreTest {

    private PersistenceManager2 pm;

    @Before
    public void openWithCode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        pm = new PersistenceManager2(context, "meters.sqlite");
        // Every test relies on the keys loaded here; the assertion stops a test early if the code
        // is refused.
        assertTrue(pm.loadKeys("1234"));
    }

    /**
     * Builds an unsaved meter with only sync id, serial and meter type set; callers add a customer
     * or properties before create.
     */
    private Meter meter(String syncId, String serial) {
        Meter m = new Meter();
        m.syncId = syncId;
        m.serialNumber = serial;
        m.internalMeterType = "VolumeCold";
        return m;
    }

    @Test
    public void serialNumberIsStoredEncryptedAndReadBackPlain() throws Exception {
        Meter m = meter("m-1", "68500643");
        pm.getDao(Meter.class).create(m);
        // create leaves the caller's object holding the plain serial, so encryption happens on the
        // way into the table, not on the passed object.
        assertEquals("68500643", m.serialNumber);

        // The typed DAO's queryForId returns the column as stored, so its serial differs from the
        // plain text.
        Meter raw = pm.getTypedDao(Meter.class).queryForId(m.id);
        assertNotEquals("68500643", raw.serialNumber);

        // queryList runs the prepared query through the manager, which hands back the plain
        // serial.
        List<Meter> read = pm.queryList(Meter.class, pm.getQueryBuilder(Meter.class).prepare());
        assertEquals(1, read.size());
        assertEquals("68500643", read.get(0).serialNumber);
    }

    /**
     * Two meters and one relation: the group query returns only m-1. Deleting m-1 then removes its
     * relation row and its one presentation property row, leaving m-2 as the only meter.
     */
    @Test
    public void groupQueryFindsOnlyItsMetersAndDeleteRemovesTheirRows() throws Exception {
        MeterDaoImpl meters = pm.getTypedDao(Meter.class);
        Meter inGroup = meter("m-1", "1");
        inGroup.presentationPropertyList = Collections.singletonList(new PresentationProperty(0, "TypeNumber", "1B01", "2024-01-01"));
        meters.create(inGroup);
        meters.create(meter("m-2", "2"));

        Group group = new Group();
        group.syncId = "g-1";
        group.name = "Route 1";
        pm.getTypedDao(Group.class).create(group);
        GroupMeterRelation relation = new GroupMeterRelation();
        relation.group = group;
        relation.meter = inGroup;
        pm.getTypedDao(GroupMeterRelation.class).create(relation);

        List<Meter> found = meters.query(meters.getMetersInGroup(group.id));
        assertEquals(1, found.size());
        assertEquals("m-1", found.get(0).syncId);

        meters.delete(inGroup);
        assertEquals(0, pm.getTypedDao(GroupMeterRelation.class).countOf());
        assertEquals(0, pm.getTypedDao(PresentationProperty.class).countOf());
        assertEquals(1, meters.countOf());
    }

    /**
     * Deleting the customer by id keeps the meter, sets its customer reference to null and keeps
     * its presentation property row, so the customer delete does not cascade through the meter.
     */
    @Test
    public void deletedCustomerIsClearedFromItsMeterWhichKeepsItsProperties() throws Exception {
        Customer customer = new Customer();
        customer.syncId = "c-1";
        customer.customerName = "Jensen";
        pm.getDao(Customer.class).create(customer);
        Meter m = meter("m-1", "1");
        m.customer = customer;
        m.presentationPropertyList = Collections.singletonList(new PresentationProperty(0, "TypeNumber", "1B01", "2024-01-01"));
        pm.getTypedDao(Meter.class).create(m);

        pm.getTypedDao(Customer.class).deleteById(customer.id);
        assertNull(pm.getTypedDao(Meter.class).queryForId(m.id).customer);
        assertEquals(1, pm.getTypedDao(PresentationProperty.class).countOf());
    }

    @Test
    public void wipeLeavesNoDownloadedUpdatePackage() throws Exception {
        MeterUpdatePackage updatePackage = new MeterUpdatePackage();
        updatePackage.syncId = "p-1";
        updatePackage.name = "flowIQ 3100";
        updatePackage.fileName = "update.bin";
        updatePackage.fileType = "bin";
        updatePackage.uploadTime = new Date();
        updatePackage.fileHash = "00";
        pm.getTypedDao(MeterUpdatePackage.class).create(updatePackage);

        // resetDatabase on the helper empties the update package table, which held the row just
        // created.
        pm.getHelper().resetDatabase();
        assertEquals(0, pm.getTypedDao(MeterUpdatePackage.class).countOf());
    }
}
