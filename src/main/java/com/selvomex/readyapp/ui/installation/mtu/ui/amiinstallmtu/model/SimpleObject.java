package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model;

/**
 * A spinner entry that is only its text (a unit name or a formatted power of ten). Equal texts
 * are equal entries.
 */
public class SimpleObject implements SpinnerItem {
    private final String value;

    public SimpleObject(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SimpleObject)) {
            return false;
        }
        String other = ((SimpleObject) o).value;
        return value == null ? other == null : value.equals(other);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
