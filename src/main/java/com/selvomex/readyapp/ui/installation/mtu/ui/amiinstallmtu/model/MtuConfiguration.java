/*
 * Holds one editable MTU configuration as plain fields, passes it between screens as a Parcelable,
 * and offers copy helpers that turn a stored configuration into a new unsaved one. The id sets the
 * saved state: isSaved and isPersisted are true only for an id above 0, and copy uses this to
 * choose between a plain duplicate and a renamed copy with id 0 and no sync id. The write mode
 * decides whether the timing values apply, and MtuOption gives the range each timing must fall in.
 * Equality covers all ten fields, so configurations that differ only in id or sync id are
 * different entries.
 */
package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvomex.meterdriver.kmp.commands.mtucommand.ThreeWireNumberOfTimeSets;

import java.util.Locale;
import java.util.Objects;

/**
 * An MTU encoded-output configuration as the screens edit it: name, unit, multiplier (the power
 * of ten of the register scale) and the four three-wire timings TCL, TCH, TPU and TPOTDR, which
 * are written only when the write mode is Write ("advanced settings"). It mirrors
 * db.model.MTUConfiguration; id 0 means not stored yet. Gson writes it as the argument of the
 * SetMTUConfiguration command.
 */
public class MtuConfiguration implements SpinnerItem, Parcelable {

    /**
     * The timing options the advanced settings validate.
     */
    public enum MtuOption {
        /**
         * Each timing accepts 1 through 65535 with both ends included; isValidValue rejects 0 and
         * 65536.
         */
        TCL(1, 65535),
        TCH(1, 65535),
        TPU(1, 65535),
        TPOTDR(1, 65535);

        private final int min;
        private final int max;

        MtuOption(int min, int max) {
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Positive once stored; 0 for a new configuration or one made by copyWithPrefix.
     */
    private int id;
    /**
     * The public constructor never sets this; only the copy constructor, setSyncId and the Parcel
     * constructor fill it.
     */
    private String syncId;
    private String name;
    private int multiplier;
    private String unit;
    /**
     * May be null; a null mode counts as not advanced and is parceled as a null string.
     */
    private ThreeWireNumberOfTimeSets writeMode;
    private int tcl;
    private int tch;
    private int tpu;
    private int tpotdr;

    public MtuConfiguration(int id, String name, int multiplier, String unit, ThreeWireNumberOfTimeSets writeMode,
                            int tcl, int tch, int tpu, int tpotdr) {
        this.id = id;
        this.name = name;
        this.multiplier = multiplier;
        this.unit = unit;
        this.writeMode = writeMode;
        this.tcl = tcl;
        this.tch = tch;
        this.tpu = tpu;
        this.tpotdr = tpotdr;
    }

    private MtuConfiguration(MtuConfiguration other) {
        this(other.id, other.name, other.multiplier, other.unit, other.writeMode,
                other.tcl, other.tch, other.tpu, other.tpotdr);
        // The public constructor has no syncId parameter, so the sync id is copied here
        // separately.
        this.syncId = other.syncId;
    }

    /**
     * A copy of an unsaved configuration is a plain duplicate; a stored one is copied as an
     * unsaved configuration with the prefix (see copyWithPrefix), so the stored one stays as it is.
     */
    public static MtuConfiguration copy(MtuConfiguration configuration, String prefix) {
        // Example: an unsaved entry with id 0 comes back as a duplicate equal to its source; a
        // stored one with id 7 and name Water, with prefix Copy, becomes id 0 named Copy Water.
        if (!configuration.isSaved()) {
            return new MtuConfiguration(configuration);
        }
        return copyWithPrefix(configuration, prefix);
    }

    /**
     * An unsaved copy (no id, no sync id) named "prefix name". A name that already starts with the
     * prefix keeps it once.
     */
    public static MtuConfiguration copyWithPrefix(MtuConfiguration configuration, String prefix) {
        MtuConfiguration copy = new MtuConfiguration(configuration);
        // Clearing id and syncId makes isSaved report the copy as unsaved.
        copy.id = 0;
        copy.syncId = null;
        String oldName = configuration.name != null ? configuration.name : "";
        // A null prefix keeps the name as it is. A null name is treated as empty, so prefix Copy
        // gives "Copy " with a trailing space. Name Copy Water with prefix Copy stays Copy Water.
        if (prefix != null && !oldName.startsWith(prefix)) {
            copy.name = prefix + " " + oldName;
        }
        return copy;
    }

    public static boolean isValidValue(int value, MtuOption option) {
        return value >= option.min && value <= option.max;
    }

    public static int getMinValue(MtuOption option) {
        return option.min;
    }

    public static int getMaxValue(MtuOption option) {
        return option.max;
    }

    public int getId() {
        return id;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    /**
     * A negative id also counts as not stored.
     */
    public boolean isPersisted() {
        return id > 0;
    }

    public boolean isSaved() {
        return isPersisted();
    }

    public String getName() {
        return name;
    }

    public String getFriendlyName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getValue() {
        return name;
    }

    /**
     * getExponent and getPowerOfTen return this same field; there is no separate scale value.
     */
    public int getMultiplier() {
        return multiplier;
    }

    public int getExponent() {
        return multiplier;
    }

    public int getPowerOfTen() {
        return multiplier;
    }

    public void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setWriteMode(ThreeWireNumberOfTimeSets writeMode) {
        this.writeMode = writeMode;
    }

    /**
     * Only the Write mode enables the timings; any other mode, or null, gives false, and
     * usesTimeSettings and hasTimingParameters give the same answer.
     */
    public boolean isAdvancedEnabled() {
        return writeMode == ThreeWireNumberOfTimeSets.Write;
    }

    public boolean usesTimeSettings() {
        return isAdvancedEnabled();
    }

    public boolean hasTimingParameters() {
        return isAdvancedEnabled();
    }

    public int getTcl() {
        return tcl;
    }

    public void setTcl(int tcl) {
        this.tcl = tcl;
    }

    public int getTch() {
        return tch;
    }

    public void setTch(int tch) {
        this.tch = tch;
    }

    public int getTpu() {
        return tpu;
    }

    public void setTpu(int tpu) {
        this.tpu = tpu;
    }

    public int getTpotdr() {
        return tpotdr;
    }

    public void setTpotdr(int tpotdr) {
        this.tpotdr = tpotdr;
    }

    /**
     * getTpup, getTpodr and the four getTime methods are further names for the same four timing
     * fields.
     */
    public int getTpup() {
        return tpu;
    }

    public int getTpodr() {
        return tpotdr;
    }

    public int getTimeClockLow() {
        return tcl;
    }

    public int getTimeClockHigh() {
        return tch;
    }

    public int getTimePowerUp() {
        return tpu;
    }

    public int getTimePowerOnToReady() {
        return tpotdr;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MtuConfiguration)) {
            return false;
        }
        MtuConfiguration other = (MtuConfiguration) o;
        // Because id takes part, a copy made by copyWithPrefix from a stored configuration never
        // equals it.
        return id == other.id && multiplier == other.multiplier && tcl == other.tcl && tch == other.tch
                && tpu == other.tpu && tpotdr == other.tpotdr && writeMode == other.writeMode
                && Objects.equals(syncId, other.syncId) && Objects.equals(name, other.name)
                && Objects.equals(unit, other.unit);
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so equal configurations get equal
        // hashes.
        return Objects.hash(id, syncId, name, multiplier, unit, writeMode, tcl, tch, tpu, tpotdr);
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the numbers in ASCII digits whatever the device locale is.
        return String.format(Locale.ROOT, "MtuConfiguration(id=%d, syncId=%s, name=%s, unit=%s, multiplier=%d, mode=%s, tcl=%d, tch=%d, tpu=%d, tpotdr=%d)",
                id, syncId, name, unit, multiplier, writeMode, tcl, tch, tpu, tpotdr);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * shifts every later field.
     */
    private MtuConfiguration(Parcel in) {
        id = in.readInt();
        syncId = in.readString();
        name = in.readString();
        multiplier = in.readInt();
        unit = in.readString();
        String mode = in.readString();
        // The mode travels as its enum name. Null stays null, and a name that is not a
        // ThreeWireNumberOfTimeSets constant makes valueOf throw.
        writeMode = mode != null ? ThreeWireNumberOfTimeSets.valueOf(mode) : null;
        tcl = in.readInt();
        tch = in.readInt();
        tpu = in.readInt();
        tpotdr = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(syncId);
        dest.writeString(name);
        dest.writeInt(multiplier);
        dest.writeString(unit);
        dest.writeString(writeMode != null ? writeMode.name() : null);
        dest.writeInt(tcl);
        dest.writeInt(tch);
        dest.writeInt(tpu);
        dest.writeInt(tpotdr);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MtuConfiguration> CREATOR = new Creator<MtuConfiguration>() {
        @Override
        public MtuConfiguration createFromParcel(Parcel in) {
            return new MtuConfiguration(in);
        }

        @Override
        public MtuConfiguration[] newArray(int size) {
            return new MtuConfiguration[size];
        }
    };
}
