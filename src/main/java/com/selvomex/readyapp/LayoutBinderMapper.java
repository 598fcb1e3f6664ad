/*
 * Resolves data binding classes for this package's layouts in both directions. getDataBinder
 * converts a layout resource id into a local code from 1 to 14 through INTERNAL_LAYOUT_ID_LOOKUP,
 * then chooses the binding class by the exact tag string on the root view, which names the
 * resource folder variant and ends in a _0 suffix. getLayoutId maps such a tag back to the
 * resource id through the LayoutTags table. Layouts missing from these tables give null or 0, and
 * collectDependencies adds the base adapters mapper to the mappers consulted alongside this one.
 * The id table, the switch and the tag table must list the same layouts and tags.
 */
package com.selvomex.readyapp;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.library.baseAdapters.DataBinderMapperImpl;

import com.selvomex.readyapp.databinding.ActivityAdvancedSettingsLandBinding;
import com.selvomex.readyapp.databinding.AmiInstallMtuBinding2;
import com.selvomex.readyapp.databinding.AmiInstallMtuBinding3;
import com.selvomex.readyapp.databinding.AmiInstallMtuBindingImpl;
import com.selvomex.readyapp.databinding.AmiInstallMtuBindingImpl2;
import com.selvomex.readyapp.databinding.ButtonBarBinding;
import com.selvomex.readyapp.databinding.ContainerBinding;
import com.selvomex.readyapp.databinding.FragmentOkCancelLandBinding;
import com.selvomex.readyapp.databinding.FragmentProgressBinding;
import com.selvomex.readyapp.databinding.ListitemCollectorBinding;
import com.selvomex.readyapp.databinding.MeterReadingBinding;
import com.selvomex.readyapp.databinding.MtuAmiSetupFinishedBinding2;
import com.selvomex.readyapp.databinding.MtuCommunicationBinding;
import com.selvomex.readyapp.databinding.MtuCommunicationLandBinding;
import com.selvomex.readyapp.databinding.MtuDeviceCheckFinishedBinding2;
import com.selvomex.readyapp.databinding.MtuDeviceCheckFinishedLandBinding;
import com.selvomex.readyapp.databinding.MtuInformationBinding2;
import com.selvomex.readyapp.databinding.MtuInstallationBinding;
import com.selvomex.readyapp.databinding.NameInputBinding2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LayoutBinderMapper extends DataBinderMapper {

    /**
     * Local codes start at 1 because SparseIntArray.get returns 0 for an absent key, so 0 can only
     * mean a layout this mapper does not own.
     */
    private static final int LAYOUT_ACTIVITYADVANCEDSETTINGS = 1;

    private static final int LAYOUT_ACTIVITYDEVICEUPDATE = 2;

    private static final int LAYOUT_AMIINSTALLMTUACTIVITY = 3;

    private static final int LAYOUT_FRAGMENTOKCANCEL = 4;

    private static final int LAYOUT_FRAGMENTPROGRESS = 5;

    private static final int LAYOUT_LISTITEMCOLLECTORBINDING = 6;

    private static final int LAYOUT_MTUAMISETUPFINISHEDFRAGMENT = 7;

    private static final int LAYOUT_MTUCOMMUNICATION = 8;

    private static final int LAYOUT_MTUDEVICECHECKFINISHEDFRAGMENT = 9;

    private static final int LAYOUT_MTUINFORMATION = 10;

    private static final int LAYOUT_MTUSETUPENCODEDOUTPUTIDFRAGMENT = 11;

    private static final int LAYOUT_MTUSETUPFINISHEDFRAGMENT = 12;

    private static final int LAYOUT_NAMEINPUTACTIVITY = 13;

    private static final int LAYOUT_SETUPENCODEDOUTPUTFRAGMENT = 14;

    /**
     * The initial capacity of 14 matches the fourteen entries put in the static block below.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(14);

    static {
        // Each resource id maps to one code; the codes serve only as switch labels and are never
        // used outside this class.
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_advanced_settings, LAYOUT_ACTIVITYADVANCEDSETTINGS);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_device_update, LAYOUT_ACTIVITYDEVICEUPDATE);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.ami_install_mtu_activity, LAYOUT_AMIINSTALLMTUACTIVITY);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_ok_cancel, LAYOUT_FRAGMENTOKCANCEL);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_progress, LAYOUT_FRAGMENTPROGRESS);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.listitem_collector_binding, LAYOUT_LISTITEMCOLLECTORBINDING);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.mtu_ami_setup_finished_fragment, LAYOUT_MTUAMISETUPFINISHEDFRAGMENT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.mtu_communication, LAYOUT_MTUCOMMUNICATION);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.mtu_device_check_finished_fragment, LAYOUT_MTUDEVICECHECKFINISHEDFRAGMENT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.mtu_information, LAYOUT_MTUINFORMATION);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.mtu_setup_encoded_output_id_fragment, LAYOUT_MTUSETUPENCODEDOUTPUTIDFRAGMENT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.mtu_setup_finished_fragment, LAYOUT_MTUSETUPFINISHEDFRAGMENT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.name_input_activity, LAYOUT_NAMEINPUTACTIVITY);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.setup_encoded_output_fragment, LAYOUT_SETUPENCODEDOUTPUTFRAGMENT);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // For example, R.layout.fragment_progress gives 5 and reaches the fragment_progress case,
        // while an unlisted id gives 0 and skips to return null.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            // The tag string shows which resource folder variant of the layout was inflated, so
            // one layout id can map to different binding classes.
            Object tag = view.getTag();
            // A known layout with no tag stops here with a RuntimeException before any binding is
            // built.
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // The five layouts with two variants (activity_advanced_settings, fragment_ok_cancel,
            // mtu_communication, mtu_device_check_finished_fragment and mtu_information) test two
            // tags, and the other nine accept one each, which gives the 19 tags in LayoutTags.
            switch (localizedLayoutId) {
                case  LAYOUT_ACTIVITYADVANCEDSETTINGS: {
                    // A landscape variant is matched by its layout-land folder tag and a portrait
                    // one by its layout folder tag; a tag that matches neither throws
                    // IllegalArgumentException naming the layout and the tag received.
                    if ("layout-land/activity_advanced_settings_0".equals(tag)) {
                        return new ActivityAdvancedSettingsLandBinding(component, view);
                    }
                    if ("layout/activity_advanced_settings_0".equals(tag)) {
                        return new AmiInstallMtuBinding2(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_advanced_settings is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIVITYDEVICEUPDATE: {
                    if ("layout/activity_device_update_0".equals(tag)) {
                        return new ContainerBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_device_update is invalid. Received: " + tag);
                }
                case  LAYOUT_AMIINSTALLMTUACTIVITY: {
                    if ("layout/ami_install_mtu_activity_0".equals(tag)) {
                        return new MtuInstallationBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for ami_install_mtu_activity is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTOKCANCEL: {
                    if ("layout-land/fragment_ok_cancel_0".equals(tag)) {
                        return new FragmentOkCancelLandBinding(component, view);
                    }
                    if ("layout/fragment_ok_cancel_0".equals(tag)) {
                        return new ButtonBarBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_ok_cancel is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTPROGRESS: {
                    if ("layout/fragment_progress_0".equals(tag)) {
                        return new FragmentProgressBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_progress is invalid. Received: " + tag);
                }
                case  LAYOUT_LISTITEMCOLLECTORBINDING: {
                    if ("layout/listitem_collector_binding_0".equals(tag)) {
                        return new ListitemCollectorBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for listitem_collector_binding is invalid. Received: " + tag);
                }
                case  LAYOUT_MTUAMISETUPFINISHEDFRAGMENT: {
                    if ("layout/mtu_ami_setup_finished_fragment_0".equals(tag)) {
                        return new MtuAmiSetupFinishedBinding2(component, view);
                    }
                    throw new IllegalArgumentException("The tag for mtu_ami_setup_finished_fragment is invalid. Received: " + tag);
                }
                case  LAYOUT_MTUCOMMUNICATION: {
                    if ("layout-land/mtu_communication_0".equals(tag)) {
                        return new MtuCommunicationLandBinding(component, view);
                    }
                    if ("layout/mtu_communication_0".equals(tag)) {
                        return new MtuCommunicationBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for mtu_communication is invalid. Received: " + tag);
                }
                case  LAYOUT_MTUDEVICECHECKFINISHEDFRAGMENT: {
                    // Here the portrait tag is tested before the landscape one; the order does not
                    // matter because equals compares whole strings and the two tags differ.
                    if ("layout/mtu_device_check_finished_fragment_0".equals(tag)) {
                        return new MtuDeviceCheckFinishedBinding2(component, view);
                    }
                    if ("layout-land/mtu_device_check_finished_fragment_0".equals(tag)) {
                        return new MtuDeviceCheckFinishedLandBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for mtu_device_check_finished_fragment is invalid. Received: " + tag);
                }
                case  LAYOUT_MTUINFORMATION: {
                    if ("layout/mtu_information_0".equals(tag)) {
                        return new MtuInformationBinding2(component, view);
                    }
                    if ("layout-land/mtu_information_0".equals(tag)) {
                        return new AmiInstallMtuBindingImpl2(component, view);
                    }
                    throw new IllegalArgumentException("The tag for mtu_information is invalid. Received: " + tag);
                }
                case  LAYOUT_MTUSETUPENCODEDOUTPUTIDFRAGMENT: {
                    if ("layout/mtu_setup_encoded_output_id_fragment_0".equals(tag)) {
                        return new AmiInstallMtuBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for mtu_setup_encoded_output_id_fragment is invalid. Received: " + tag);
                }
                case  LAYOUT_MTUSETUPFINISHEDFRAGMENT: {
                    if ("layout/mtu_setup_finished_fragment_0".equals(tag)) {
                        return new MeterReadingBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for mtu_setup_finished_fragment is invalid. Received: " + tag);
                }
                case  LAYOUT_NAMEINPUTACTIVITY: {
                    if ("layout/name_input_activity_0".equals(tag)) {
                        return new NameInputBinding2(component, view);
                    }
                    throw new IllegalArgumentException("The tag for name_input_activity is invalid. Received: " + tag);
                }
                case  LAYOUT_SETUPENCODEDOUTPUTFRAGMENT: {
                    if ("layout/setup_encoded_output_fragment_0".equals(tag)) {
                        return new AmiInstallMtuBinding3(component, view);
                    }
                    throw new IllegalArgumentException("The tag for setup_encoded_output_fragment is invalid. Received: " + tag);
                }
            }
        }
        // Reached only for ids missing from the lookup; every code from 1 to 14 has its own case,
        // which either returns or throws.
        return null;
    }

    /**
     * Overload for layouts inflated into several root views: a null or empty array returns null, a
     * known layout whose first view has no tag throws, and every path past those checks also ends
     * in null.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            if (views[0].getTag() == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        // Both orientation tags of a layout map to the same resource id; for example,
        // layout-land/mtu_information_0 and layout/mtu_information_0 both give
        // R.layout.mtu_information.
        Integer tmpVal = LayoutTags.layoutIdByTag.get(tag);
        // The null check stops the unboxing of a missing entry from throwing.
        return tmpVal == null ? 0 : tmpVal;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Sized for its single element, the mapper from the base adapters library.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new DataBinderMapperImpl());
        return result;
    }

    /**
     * Nested holder whose table is filled by its static initializer the first time getLayoutId
     * uses it.
     */
    private static class LayoutTags {
        /**
         * The initial capacity of 19 equals the number of tags stored, one for each variant the
         * switch in getDataBinder accepts.
         */
        final static HashMap<String, Integer> layoutIdByTag = new HashMap<String, Integer>(19);

        static {
            layoutIdByTag.put("layout-land/activity_advanced_settings_0", R.layout.activity_advanced_settings);
            layoutIdByTag.put("layout/activity_advanced_settings_0", R.layout.activity_advanced_settings);
            layoutIdByTag.put("layout/activity_device_update_0", R.layout.activity_device_update);
            layoutIdByTag.put("layout/ami_install_mtu_activity_0", R.layout.ami_install_mtu_activity);
            layoutIdByTag.put("layout-land/fragment_ok_cancel_0", R.layout.fragment_ok_cancel);
            layoutIdByTag.put("layout/fragment_ok_cancel_0", R.layout.fragment_ok_cancel);
            layoutIdByTag.put("layout/fragment_progress_0", R.layout.fragment_progress);
            layoutIdByTag.put("layout/listitem_collector_binding_0", R.layout.listitem_collector_binding);
            layoutIdByTag.put("layout/mtu_ami_setup_finished_fragment_0", R.layout.mtu_ami_setup_finished_fragment);
            layoutIdByTag.put("layout-land/mtu_communication_0", R.layout.mtu_communication);
            layoutIdByTag.put("layout/mtu_communication_0", R.layout.mtu_communication);
            layoutIdByTag.put("layout/mtu_device_check_finished_fragment_0", R.layout.mtu_device_check_finished_fragment);
            layoutIdByTag.put("layout-land/mtu_device_check_finished_fragment_0", R.layout.mtu_device_check_finished_fragment);
            layoutIdByTag.put("layout/mtu_information_0", R.layout.mtu_information);
            layoutIdByTag.put("layout-land/mtu_information_0", R.layout.mtu_information);
            layoutIdByTag.put("layout/mtu_setup_encoded_output_id_fragment_0", R.layout.mtu_setup_encoded_output_id_fragment);
            layoutIdByTag.put("layout/mtu_setup_finished_fragment_0", R.layout.mtu_setup_finished_fragment);
            layoutIdByTag.put("layout/name_input_activity_0", R.layout.name_input_activity);
            layoutIdByTag.put("layout/setup_encoded_output_fragment_0", R.layout.setup_encoded_output_fragment);
        }
    }
}
