/*
 * Plain holder for a firmware image split into bootloader, info, code and interrupt sections, each
 * with an address, length, data and CRC. FirmwareUploadState sums the four lengths for its
 * progress figure.
 */
package com.selvomex.androidutils.bcumanager;

public class BcuFirmware {
    public int fwVersion=0;
    public int bootLoaderAddress;
    public int bootLoaderLength;
    public byte[] bootLoaderData;
    public byte[] bootLoaderCRC;
    public int infoAddress;
    public int infoLength;
    public byte[] infoData;
    public byte[] infoCRC;
    public int codeAddress;
    public int codeLength;
    public byte[] codeData;
    public byte[] codeCRC;
    public int interruptAddress;
    public int interruptLength;
    public byte[] interruptData;
    public byte[] interruptCRC;
}
