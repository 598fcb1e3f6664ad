/*
 * Names the setting ids that are sent as two bytes each in the settings request and read back in
 * each setting entry; the codes run from 0x00 to 0x13. convert(int) maps a received code back
 * through the shared IntEnumMap.
 */
package com.selvomex.meterdriver.kmp.commands.gcdcommands;

import meter.base.IntEnum;
import meter.base.IntEnumMap;

public enum  WMBusIdentitySettingId implements IntEnum<WMBusIdentitySettingId> {
    NumberOfTrackingHitsInARow(0x00),
    NumberOfTrackingHitsInTotal(0x01),
    NumberOfTrackingMissesInARow(0x02),
    NumberOfTrackingMissesInTotal(0x03),
    NumberOfSearchHitsInaRow(0x04),
    NumberOfSearchHitsInTotal(0x05),
    NumberOfPartialSearchHitsInrow(0x06),
    NumberOfPartialSearchHitsInTotal(0x07),
    NumberOfFailedSearchesInRow(0x08),
    NumberOfFailedSearchesInTotal(0x09),
    AllCounters(0x0A),
    DataSamplingInterval(0x0B),
    Tnom(0x0C),
    TnomMax(0x0D),
    ChannelSequence(0x0E),
    LastReceivedUTCTimestamp(0x0F),
    EncryptionKey(0x10),
    Config(0x11),
    Type(0x12),
    LastRssi(0x13);

    public int convert() {return value;}
    /**
     * Looks the code up in the static table and does not depend on which constant it is called on.
     */
    public WMBusIdentitySettingId convert(int i){return lookup.get(i);}
    WMBusIdentitySettingId(int value)
    {
        this.value= value;
    }
    private final int value;
    private static IntEnumMap<WMBusIdentitySettingId> lookup = new IntEnumMap<>(WMBusIdentitySettingId.class);

}
