/*
 * Turns one CollectorData into display values for a list row: its serial number, its RSSI followed
 * by the supplied unit text, and a signal icon that NetworkManager picks from the same RSSI. Both
 * arguments are required.
 */
package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings;

import android.widget.ImageView;

import androidx.lifecycle.ViewModel;

import com.selvomex.readyapp.devices.NetworkManager;
import com.selvomex.readyapp.model.CollectorData;

public class CollectorItemViewModel extends ViewModel {

    public String unitName;
    public String dbmLabel;
    public int iconResId;

    public CollectorItemViewModel(CollectorData collectorData, String dbmText) {
        if (collectorData == null) {
            throw new IllegalArgumentException("Missing collectorData");
        }
        if (dbmText == null) {
            throw new IllegalArgumentException("Missing dbmText");
        }
        this.unitName = collectorData.serialNumber;
        // Plain string concatenation, e.g. rssi -70 with " dBm" gives "-70 dBm".
        this.dbmLabel = collectorData.rssi + dbmText;
        this.iconResId = NetworkManager.getSignalIconRes(collectorData.rssi);
    }

    public static void setImageResource(ImageView imageView, int image) {
        imageView.setImageResource(image);
    }
}
