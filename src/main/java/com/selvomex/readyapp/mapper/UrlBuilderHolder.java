/*
 * Keeps one process-wide UrlBuilder for the server URL stored in PersistenceManager, creating it
 * on first request. initUrlBuilder reads that URL once and registers each model type's server
 * path. Because the cached builder keeps the old base URL, the two-argument getUrlBuilder with
 * force=true is what rebuilds it after the stored URL changes.
 */
package com.selvomex.readyapp.mapper;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.MTUInfoCode;
import com.selvomex.readyapp.db.model.MeterDataPointSelvomexUniqueIdentification;
import com.selvomex.readyapp.db.model.MeterDataPointSelvomexUniqueIdentificationUpdate;
import com.selvomex.readyapp.db.model.MtuMeterMap;
import com.selvomex.readyapp.server.dto.CustomerData;
import com.selvomex.readyapp.server.dto.FeaturesData;
import com.selvomex.readyapp.server.dto.GroupData;
import com.selvomex.readyapp.server.dto.ImageFileData;
import com.selvomex.readyapp.server.dto.LocationData;
import com.selvomex.readyapp.server.dto.MTUConfigurationData;
import com.selvomex.readyapp.server.dto.MeterData;
import com.selvomex.readyapp.server.dto.MeterExchangeData;
import com.selvomex.readyapp.server.dto.MobileDeviceAuthentication;
import com.selvomex.readyapp.server.dto.OrderExecutionData;
import com.selvomex.readyapp.server.dto.ReceiptFileData;

public class UrlBuilderHolder {
    static UrlBuilder urlBuilder;

    public static UrlBuilder getUrlBuilder(PersistenceManager pm) {
        if (urlBuilder == null) {
            initUrlBuilder(pm);
        }
        return urlBuilder;
    }

    private static void initUrlBuilder(PersistenceManager pm) {
        String serverUrl = pm.getServerUrl();
        // An anonymous subclass whose instance initializer runs after the UrlBuilder constructor,
        // so baseUrl is set before paths are added, and the field is assigned only once every path
        // is registered.
        urlBuilder = new UrlBuilder(serverUrl) {{
            addListPath(MeterData.class, "/data/meters");
            addListPath(GroupData.class, "/data/groups");
            addListPath(OrderExecutionData.class, "/data/orderexecutions");
            addListPath(CustomerData.class, "/data/customers");
            addListPath(LocationData.class, "/data/locations");
            addListPath(FeaturesData.class, "/data/features");
            addPostPath(MobileDeviceAuthentication.class, "/public/mobiledevices");
            // MeterExchangeData and ImageFileData share one post path, found by getPath or by
            // findPath with postPaths, not by the listPaths fallback.
            addPostPath(MeterExchangeData.class, "/data/meterexchanges");
            addPostPath(ImageFileData.class, "/data/meterexchanges");
            // A list path, so getPath returns "" for this type.
            addListPath(ReceiptFileData.class, "/data/meterexchangereceipts");

            addListPath(MTUConfigurationData.class, "/data/mtuconfigurations");

            // Both identification types resolve to the same list path.
            addListPath(MeterDataPointSelvomexUniqueIdentification.class, "/data/meterdatapointkamstrupuniqueidentifications");
            addListPath(MeterDataPointSelvomexUniqueIdentificationUpdate.class, "/data/meterdatapointkamstrupuniqueidentifications");

            addListPath(MTUInfoCode.class, "/data/mtuinfocodes");

            addListPath(MtuMeterMap.class, "/data/mtumetermaps");

        }};
    }

    public static UrlBuilder getUrlBuilder(PersistenceManager pm, boolean force) {
        if (urlBuilder == null || force) {
            initUrlBuilder(pm);
        }
        return urlBuilder;
    }
}
