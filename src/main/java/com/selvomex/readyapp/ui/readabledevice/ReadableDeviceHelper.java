/*
 * Post-processes ReadableDevice lists. appendIdenticalAddressNumbers numbers runs of equal
 * adjacent addresses, and attachCustomerNames copies the customer name and number onto each device
 * from the customer table.
 */
package com.selvomex.readyapp.ui.readabledevice;

import app.util.AppLog;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Customer;
import com.selvomex.readyapp.util.TextHelper;
import com.selvomex.readyapp.util.TextUtils2;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadableDeviceHelper {

    private static final String TAG = "ReadableDeviceHelper";

    public static void appendIdenticalAddressNumbers(List<ReadableDevice> readableDevices) {

        AppLog.logInfo(TAG, "Append number for identical addresses...");

        String lastAddress = null;
        ReadableDevice lastDevice = null;
        int numbering = 1;
        for (ReadableDevice device : readableDevices) {
            // A null or blank address, or one that differs from the last, starts a new run.
            // Comparisons use the original text because lastAddress is never renumbered.
            if (TextUtils2.isNullOrBlank(device.address) || !device.address.equals(lastAddress)) {
                lastAddress = device.address;
                numbering = 1;
            } else {

                // On the second match of a run, the previous device is renumbered first. For
                // example, A, A, A, B gives numbers 1, 2 and 3 to the three A devices and leaves B
                // unchanged.
                if (numbering == 1) {

                    // Append numberings
                    lastDevice.address = TextHelper.appendIndex(lastDevice.street, lastDevice.houseNumber, numbering);
                    numbering += 1;
                }

                device.address = TextHelper.appendIndex(device.street, device.houseNumber, numbering);
                numbering += 1;
            }
            lastDevice = device;
        }

        AppLog.logInfo(TAG, "Append number for identical addresses finished");
    }

    public static void attachCustomerNames(List<ReadableDevice> readableDevices, PersistenceManager dbHelper) throws SQLException {
        List<Customer> customers = dbHelper.getTypedDao(Customer.class).queryForAll();
        Map<Integer, Customer> customerMap = new HashMap<>();

        for (Customer customer : customers) {
            // Fields are decrypted before use, and a later customer with the same id replaces an
            // earlier one in the map.
            dbHelper.decryptFields(customer);
            customerMap.put(customer.id, customer);
        }
        for (ReadableDevice device : readableDevices) {
            // Devices whose customerId matches no customer keep their existing name and number.
            if (customerMap.containsKey(device.customerId)) {
                Customer customer = customerMap.get(device.customerId);
                device.customerName = customer.customerName;
                device.customerNumber = customer.customerNumber;
            }
        }
    }
}
