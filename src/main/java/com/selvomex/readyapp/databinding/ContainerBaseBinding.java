package com.selvomex.readyapp.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

import com.selvomex.readyapp.ui.deviceupdate.DeviceUpdateActivity;

/**
 * Base for the device update screen: a root layout holding one FrameLayout for the fragments.
 */
public abstract class ContainerBaseBinding extends ViewDataBinding {
    public final FrameLayout container;
    protected DeviceUpdateActivity mActivity;

    protected ContainerBaseBinding(Object _bindingComponent, View _root, int _localFieldCount, FrameLayout container) {
        super(_bindingComponent, _root, _localFieldCount);
        this.container = container;
    }

    public void setActivity(DeviceUpdateActivity activity) {
        this.mActivity = activity;
    }
}
