package f.b.b.crypto.dto;

import f.a.c.y.c_2;

/**
 * Key and ExeMac values, each with its own IV, for one serial number.
 */
public class PackitKeyDto {
    @c_2("SerialNumber")
    public String serialNumber;
    @c_2("Key")
    public String key;
    @c_2("KeyIv")
    public String keyIv;
    @c_2("ExeMac")
    public String exeMac;
    @c_2("ExeMacIv")
    public String exeMacIv;
}
