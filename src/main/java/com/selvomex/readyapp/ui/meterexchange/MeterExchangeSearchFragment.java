package com.selvomex.readyapp.ui.meterexchange;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.meterexchange.MeterExchangeUtil;
import com.selvomex.readyapp.ui.MeterListFragment;
import com.selvomex.readyapp.ui.orderloader.AbstractListLoader;
import com.selvomex.readyapp.ui.readabledevice.ReadableDevice;
import com.selvomex.readyapp.ui.readabledevice.ReadableDeviceHelper;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Search tab that lists meters needing sync. A meter is listed only if it has a measure point and
 * is not the old meter in any exchange.
 */
public class MeterExchangeSearchFragment extends MeterListFragment {

    @Override
    public AbstractListLoader<ReadableDevice> createLoader() {
        return new SearchLoader(dbHelper, meterRepository);
    }

    private static class SearchLoader extends AbstractListLoader<ReadableDevice> {

        private MeterRepository meterRepository;

        public SearchLoader(PersistenceManager dbHelper, MeterRepository meterRepository) {
            super(dbHelper);
            this.meterRepository = meterRepository;
        }

        @Override
        public List<ReadableDevice> queryItems() throws SQLException {

            // Get all meters that needs to be synced.
            List<CachedMeter> meterRecords = meterRepository.getMeters();
            List<ReadableDevice> list = new ArrayList<>();

            // Old meter serial numbers already involved in meter exchanges.
            List<String> serialNumbersToSkip = MeterExchangeUtil.getOldMeterSerialNumbers(database);

            // Only show meters with a measure point that are not already involved in a meter exchange
            for (CachedMeter meterRecord : meterRecords) {
                // Both conditions must hold. A meter already used as the old meter of an exchange
                // is left out even when it has a measure point.
                if (meterRecord.hasMeasurePoint && !serialNumbersToSkip.contains(meterRecord.serialNumber)) {
                    ReadableDevice meter = ReadableDevice.fromRecord(meterRecord);
                    list.add(meter);
                }
            }

            // Numbering only joins adjacent equal addresses, so it depends on the order
            // getMeters returns.
            ReadableDeviceHelper.appendIdenticalAddressNumbers(list);
            return list;
        }
    }
}
