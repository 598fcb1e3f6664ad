/*
 * Wraps a WMBusIdentity together with its WMBusIdentityType and converts the pair to and from JSON
 * through the shared Gson from GsonProvider, under the keys wmBusIdentity and wmBusIdentityType.
 */
package com.selvomex.readyapp.identity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusIdentity;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusIdentityType;
import com.selvomex.readyapp.mapper.GsonProvider;

public class WMBusDeviceIdentity {
    @SerializedName("wmBusIdentity")
    public WMBusIdentity identity;
    @SerializedName("wmBusIdentityType")
    public WMBusIdentityType identityType;

    /**
     * The one-argument form fills the type with WMBusIdentityType.Wildcard.
     */
    public WMBusDeviceIdentity(WMBusIdentity identity) {
        this(identity, WMBusIdentityType.Wildcard);
    }

    public WMBusDeviceIdentity(WMBusIdentity identity, WMBusIdentityType identityType) {
        this.identity = identity;
        this.identityType = identityType;
    }

    public static WMBusDeviceIdentity fromJson(String json) {
        Gson gson = GsonProvider.getGson();
        return gson.fromJson(json,WMBusDeviceIdentity.class);
    }

    /**
     * Builds a fresh WMBusIdentity paired with the Wildcard type through the one-argument
     * constructor.
     */
    public static WMBusDeviceIdentity createDefault() {
        return new WMBusDeviceIdentity(new WMBusIdentity());
    }

    public String toJson() {
        Gson gson = GsonProvider.getGson();
        return gson.toJson(this);
    }
}
