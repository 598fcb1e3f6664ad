/*
 * Gson-bound file entry with descriptive metadata, a block size and a log-reset flag that stay
 * null when absent from the JSON, command groups for KmpAddressSearch, FromValidation and
 * ToValidation, and a list of per-serial-number key targets.
 */
package f.b.b.crypto.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PackitFileDto {
    @SerializedName("File")
    public String file;
    @SerializedName("Description")
    public String description;
    @SerializedName("LogicalName")
    public String logicalName;
    @SerializedName("FileType")
    public String fileType;
    @SerializedName("DownloadingPartyId")
    public String downloadingPartyId;
    @SerializedName("BlockSize")
    public Integer blockSize;
    @SerializedName("CausesIntervalLogReset")
    public Boolean causesIntervalLogReset;

    @SerializedName("KmpAddressSearch")
    public List<PackitCommandsDto> kmpAddressSearch;
    @SerializedName("FromValidation")
    public List<PackitCommandsDto> fromValidation;
    @SerializedName("ToValidation")
    public List<PackitCommandsDto> toValidation;
    @SerializedName("Targets")
    public List<PackitKeyDto> targets;
}
