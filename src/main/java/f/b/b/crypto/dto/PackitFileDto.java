package f.b.b.crypto.dto;

import f.a.c.y.c_2;

import java.util.List;

/**
 * Describes one file, the command groups sent around it, and the per-target key entries.
 */
public class PackitFileDto {
    @c_2("File")
    public String file;
    @c_2("Description")
    public String description;
    @c_2("LogicalName")
    public String logicalName;
    @c_2("FileType")
    public String fileType;
    @c_2("DownloadingPartyId")
    public String downloadingPartyId;
    /**
     * The boxed types stay null when a value is absent, so callers must check for null before
     * unboxing.
     */
    @c_2("BlockSize")
    public Integer blockSize;
    @c_2("CausesIntervalLogReset")
    public Boolean causesIntervalLogReset;

    @c_2("KmpAddressSearch")
    public List<PackitCommandsDto> kmpAddressSearch;
    @c_2("FromValidation")
    public List<PackitCommandsDto> fromValidation;
    @c_2("ToValidation")
    public List<PackitCommandsDto> toValidation;
    @c_2("Targets")
    public List<PackitKeyDto> targets;
}
