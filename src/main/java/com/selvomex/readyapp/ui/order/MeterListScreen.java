/*
 * Shows a fixed list of order meters as readable devices. create stores the given meters in a
 * static field that every instance shares, and the loader from createLoader reads that field. The
 * loader looks up each meter's record by serial number and converts it with
 * ReadableDevice.fromRecord. Creating a second screen replaces the list that any earlier screen's
 * loader will read.
 */
package com.selvomex.readyapp.ui.order;

import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.order.status.OrderMeter;
import com.selvomex.readyapp.ui.MeterListFragment;
import com.selvomex.readyapp.ui.orderloader.AbstractListLoader;
import com.selvomex.readyapp.ui.readabledevice.ReadableDevice;

import java.util.ArrayList;
import java.util.List;

public class MeterListScreen extends MeterListFragment {
    /**
     * Static, so the last list passed to create is the one every loader sees; queryItems needs it
     * set before loading.
     */
    private static List<OrderMeter> meters;

    public static MeterListScreen create(List<OrderMeter> meters) {
        MeterListScreen fragment = new MeterListScreen();
        fragment.setMeters(meters);
        return fragment;
    }

    private void setMeters(List<OrderMeter> meters) {
        MeterListScreen.meters = meters;
    }

    @Override
    public AbstractListLoader<ReadableDevice> createLoader() {
        return new MeterListLoader(dbHelper, meterRepository);
    }

    private static class MeterListLoader extends AbstractListLoader<ReadableDevice> {
        private MeterRepository meterRepository;

        public MeterListLoader(PersistenceManager database, MeterRepository meterRepository) {
            super(database);
            this.meterRepository = meterRepository;
        }

        @Override
        public List<ReadableDevice> queryItems() {
            List<ReadableDevice> meterList = new ArrayList<ReadableDevice>();
            // One device per meter, in the order of the given list; an empty list gives an empty
            // result.
            for (OrderMeter meter : meters) {
                meterList.add(ReadableDevice.fromRecord(this.meterRepository.getMeterBySerialNumber(meter.serialNumber)));
            }
            return meterList;
        }
    }
}
