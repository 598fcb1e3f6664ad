/*
 * Gson-bound per-device entry keyed by serial number, holding Key and ExeMac strings, each with
 * its own IV string.
 */
package f.b.b.crypto.dto;

import com.google.gson.annotations.SerializedName;

public class PackitKeyDto {
    @SerializedName("SerialNumber")
    public String serialNumber;
    @SerializedName("Key")
    public String key;
    @SerializedName("KeyIv")
    public String keyIv;
    @SerializedName("ExeMac")
    public String exeMac;
    @SerializedName("ExeMacIv")
    public String exeMacIv;
}
