/*
 * Wraps an Infrastructure record as an editable draft that keeps its original note and location
 * values and records an override only when an edit differs from the original. Getters return the
 * override if present, otherwise the original. toInfrastructure writes the effective values back
 * into the wrapped record and returns that same object. copyWith starts a fresh draft for another
 * record while keeping the flags.
 */
package com.selvomex.readyapp.cache;

import com.selvomex.readyapp.db.model.Infrastructure;
import com.selvomex.readyapp.db.model.Location2;
import com.selvomex.readyapp.util.TextUtils2;

import java.io.Serializable;

public class InfrastructureDraft implements Serializable {

    /**
     * Identity fields are copied once from the record and have no overrides.
     */
    public final String serialNumber;
    public final String encryptionKey;
    public final String deviceName;

    /**
     * Each original value is fixed at construction; its Override twin holds an edit, and null
     * means no edit.
     */
    private final String note;
    private String noteOverride;

    private final String address;
    /**
     * address2 has no override and is not written back by toInfrastructure.
     */
    public final String address2;
    private String addressOverride;

    private final String city;
    private String cityOverride;

    private final String postalCode;
    private String postalCodeOverride;

    private final String latitude;
    private String latitudeOverride;

    private final String longitude;
    private String longitudeOverride;
    /**
     * toInfrastructure changes and returns this same object.
     */
    private final Infrastructure infrastructure;
    /**
     * Only stored and returned here; copyWith carries it to the new draft.
     */
    private int flags;

    /**
     * Set by any setter that stores a differing value and never reset to false, not even by
     * clearOverrides.
     */
    private boolean modified = false;

    /**
     * A record without a location leaves every location original null.
     */
    public InfrastructureDraft(Infrastructure infrastructure) {
        this.infrastructure = infrastructure;

        this.serialNumber = infrastructure.serialNumber;
        this.encryptionKey = infrastructure.encryptionKey;
        this.deviceName = infrastructure.deviceName;
        this.note = infrastructure.note;

        Location2 location = infrastructure.location;
        if (location != null) {
            this.address = location.address;
            this.address2 = location.address2;
            this.city = location.city;
            this.postalCode = location.postalCode;
            this.latitude = location.latitude;
            this.longitude = location.longitude;
            String abbr = location.stateAbbreviation;
        } else {
            this.address = null;
            this.address2 = null;
            this.city = null;
            this.postalCode = null;
            this.latitude = null;
            this.longitude = null;
        }
    }

    /**
     * True when any effective location field is non-null, not only after an edit; an unedited
     * record with an original city still counts, so toInfrastructure rewrites the same values.
     */
    private boolean hasEdits() {
        return getAddress() != null
                || getPostalCode() != null
                || getCity() != null
                || getLatitude() != null
                || getLongitude() != null;
    }

    public String getAddress() {
        return addressOverride == null ? address : addressOverride;
    }

    public String getCity() {
        return cityOverride == null ? city : cityOverride;
    }

    public int getId() {
        return infrastructure.id;
    }

    public String getLatitude() {
        return latitudeOverride == null ? latitude : latitudeOverride;
    }

    public int getFlags() {
        return this.flags;
    }

    public String getLongitude() {
        return longitudeOverride == null ? longitude : longitudeOverride;
    }

    public String getNote() {
        return noteOverride == null ? note : noteOverride;
    }

    public String getPostalCode() {
        return postalCodeOverride == null ? postalCode : postalCodeOverride;
    }

    public Infrastructure toInfrastructure() {
        // The note is written back even when no location field has a value.
        infrastructure.note = getNote();

        if (hasEdits()) {
            // A location is created only when at least one location field has a value.
            if (infrastructure.location == null) {
                infrastructure.location = new Location2();
            }

            infrastructure.location.address = getAddress();
            infrastructure.location.postalCode = getPostalCode();
            infrastructure.location.city = getCity();
            infrastructure.location.latitude = getLatitude();
            infrastructure.location.longitude = getLongitude();
        }

        return infrastructure;
    }

    /**
     * Address, postal code and city must be non-blank; latitude, longitude and note are optional.
     */
    public boolean isValid() {
        return isNotBlank(getAddress())
                && isNotBlank(getPostalCode())
                && isNotBlank(getCity());
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Drops all edits so getters return the originals again; modified keeps its value.
     */
    public void clearOverrides() {
        addressOverride = null;
        postalCodeOverride = null;
        cityOverride = null;
        latitudeOverride = null;
        longitudeOverride = null;
        noteOverride = null;
    }

    private Boolean isNotBlank(String value) {
        return !TextUtils2.isNullOrBlank(value);
    }

    /**
     * Stores an override and marks the draft modified only when the value differs from the
     * original; a value equal to the original drops the override. Passing null when the original
     * is null does nothing. The other setters follow the same rule.
     */
    public void setAddress(String address) {
        if (address != null || this.address != null) {
            // For example, with original "A", setAddress("B") stores "B" and sets modified; a
            // later setAddress("A") clears the override, but modified stays true.
            if (this.address == null || !this.address.equals(address)) {
                addressOverride = address;

                modified = true;
            } else {
                addressOverride = null;
            }
        }
    }

    public void setCity(String city) {
        if (city != null || this.city != null) {
            if (this.city == null || !this.city.equals(city)) {
                cityOverride = city;

                modified = true;
            } else {
                cityOverride = null;
            }
        }
    }

    public void setLatitude(String latitude) {
        if (latitude != null || this.latitude != null) {
            if (this.latitude == null || !this.latitude.equals(latitude)) {
                latitudeOverride = latitude;

                modified = true;
            } else {
                latitudeOverride = null;
            }
        }
    }

    public void setLongitude(String longitude) {
        if (longitude != null || this.longitude != null) {
            if (this.longitude == null || !this.longitude.equals(longitude)) {
                longitudeOverride = longitude;

                modified = true;
            } else {
                longitudeOverride = null;
            }
        }
    }

    public void setNote(String note) {
        if (note != null || this.note != null) {
            if (this.note == null || !this.note.equals(note)) {
                noteOverride = note;

                modified = true;
            } else {
                noteOverride = null;
            }
        }
    }

    public void setPostalCode(String postalCode) {
        if (postalCode != null || this.postalCode !=  null) {
            if (this.postalCode == null || !this.postalCode.equals(postalCode)) {
                postalCodeOverride = postalCode;

                modified = true;
            } else {
                postalCodeOverride = null;
            }
        }
    }

    /**
     * Builds a fresh draft over another record and copies only the flags; overrides and the
     * modified state start over.
     */
    static InfrastructureDraft copyWith(InfrastructureDraft draft, Infrastructure infrastructure) {
        InfrastructureDraft newDraft = new InfrastructureDraft(infrastructure);
        newDraft.setFlags(draft.getFlags());
        return newDraft;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
