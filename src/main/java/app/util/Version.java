package app.util;

import java.util.Locale;

public class Version implements Comparable<Version> {

    public Version(final String version) {
        String verString = (version == null) ? "0.0.0.0" : version;

        final String[] parts = verString.split("\\.");
        this.major = parts.length >= 1 ? Integer.valueOf(parts[0]) : 0;
        this.minor = parts.length >= 2 ? Integer.valueOf(parts[1]) : 0;
        this.patch = parts.length >= 3 ? Integer.valueOf(parts[2]) : 0;
        this.build = parts.length >= 4 ? Integer.valueOf(parts[3]) : 0;
    }

    /**
     * Compares the Version object with this Version object.
     * @return Returns a negative integer, zero, or a positive integer as
     *  this object is less than, equal to, or greater than the specified object.
     * @param other the Version object to be compared.
     */
    @Override
    public int compareTo(Version other) {

        // Null sorts below every version.
        if (other == null) {
            return 1;
        }

        if (major != other.major) {
            return major > other.major ? 1 : -1;
        }

        if (minor != other.minor) {
            return minor > other.minor ? 1 : -1;
        }

        if (patch != other.patch) {
            return patch > other.patch ? 1 : -1;
        }

        if (build != other.build) {
            return build > other.build ? 1 : -1;
        }

        return 0;
    }

    /**
     * Compares the Version object with this Version object.
     * @param other The Version Object to be compared
     * @return true, if both Objects contain the same value.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (!(other instanceof Version)) {
            return false;
        }

        if (other == this) {
            return true;
        }

        Version otherVersion = (Version) other;
        return this.major == otherVersion.major
                && this.minor == otherVersion.minor
                && this.patch == otherVersion.patch
                && this.build == otherVersion.build;
    }

    @Override
    public int hashCode() {
        int result = major;
        result = 31 * result + minor;
        result = 31 * result + patch;
        result = 31 * result + build;
        return result;
    }

    /**
     * Returns the version as String representation
     * @return Version string in format 'major.minor.patch.build', or "-" if all parts are 0
     */
    @Override
    public String toString() {
        // An all-zero version, including one built from null, is shown as "-".
        if ( major == 0 && minor == 0 && patch == 0 && build == 0){
            return "-";
        }
        return String.format(Locale.getDefault(), "%d.%d.%d.%d", major, minor, patch, build);
    }

    public final int major;
    public final int minor;
    public final int patch;
    public final int build;
}
