/*
 * Holds a list row's views, found once in createView and kept in the row's tag for bindView.
 */
package com.selvomex.readyapp.devices;

import android.widget.ImageView;
import android.widget.TextView;

public class DeviceViewHolder {
    public TextView serialNumberView;
    public TextView deviceInfoView;
    public TextView addressView;
    public TextView statusView;
    public TextView linkQualityView;
    public ImageView linkQualityIcon;
}
