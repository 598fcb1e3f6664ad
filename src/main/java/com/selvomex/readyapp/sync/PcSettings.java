/*
 * Holds connection settings scanned from a QR code. parseQrString splits the text on semicolons
 * and picks a field layout by the number of parts. It fills the service URL, SSL fingerprint,
 * token, discovery port, an optional utility name, up to three fallback IP addresses and, in the
 * longest layout, websocket settings. getFallbackIpAddresses then returns only the IP fields that
 * are filled in. Being Serializable, the object serializes its URL and URI fields along with the
 * strings.
 */
package com.selvomex.readyapp.sync;

import app.util.AppLog;

import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PcSettings implements Serializable {


    private static final long serialVersionUID = 1L;
    private static final String TAG = "PcSettings";
    public URL serviceUrl;
    public String sslFingerprint;
    public String authToken;
    public int dicoveryPort;
    public String utilityName;
    public String ipAddress1;
    public String ipAddress2;
    public String ipAddress3;
    public URI wsUri;
    public String wsSslFingerPrint;
    public String wsServerId;
    public String wsMobileId;
    public String wsNetId;
    public String wsEncryptionKey;

    /**
     * Websocket fields are not constructor arguments; they stay null unless parseQrString fills
     * them afterwards.
     */
    public PcSettings(URL url, String sslFingerprint, String authToken, int discoveryPort, String utilityName, String ipaddress1, String ipaddress2, String ipaddress3) {
        serviceUrl = url;
        this.sslFingerprint = sslFingerprint;
        this.authToken = authToken;
        this.dicoveryPort = discoveryPort;
        this.utilityName = utilityName;
        this.ipAddress1 = ipaddress1;
        this.ipAddress2 = ipaddress2;
        this.ipAddress3 = ipaddress3;
    }

    public static PcSettings parseQrString(String qr) {
        try {
            AppLog.logInfo(TAG, "Trying to parse QR string");

            // A limit of -1 keeps trailing empty fields, so the part count is the semicolon count
            // plus one. For example, three semicolons always give 4 parts, even when the last
            // field is empty. No layout reads part 0.
            String[] data = qr.split(";", -1);

            // Part counts 4 to 8, 10 and 16 are accepted; 9, 11 to 15 and any other count fall to
            // default and yield null.
            switch (data.length) {
                // Without a port part the discovery port is 0.
                case 4:
                    // fields from index 1: URL;SSL fingerprint;authToken
                    return new PcSettings(
                            new URL(data[1]),
                            data[2],
                            data[3],
                            0,
                            null,
                            null,
                            null,
                            null);
                case 5:
                    // fields from index 1: URL;SSL fingerprint;authToken;discovery port
                    return new PcSettings(
                            new URL(data[1]),
                            data[2],
                            data[3],
                            Integer.parseInt(data[4]),
                            null,
                            null,
                            null,
                            null);
                // From 6 parts on, each extra part fills the next of ipAddress1 to ipAddress3 in
                // order, with no utility name.
                case 6:
                    // fields from index 1: URL;SSL fingerprint;authToken;discovery port;ip_address1
                    return new PcSettings(
                            new URL(data[1]),
                            data[2],
                            data[3],
                            Integer.parseInt(data[4]),
                            null,
                            data[5],
                            null,
                            null);
                case 7:
                    // fields from index 1: URL;SSL fingerprint;authToken;discovery port;ip_address1;ip_address2
                    return new PcSettings(
                            new URL(data[1]),
                            data[2],
                            data[3],
                            Integer.parseInt(data[4]),
                            null,
                            data[5],
                            data[6],
                            null);
                case 8:
                    // fields from index 1: URL;SSL fingerprint;authToken;discovery port;ip_address1;ip_address2;ip_address3
                    return new PcSettings(
                            new URL(data[1]),
                            data[2],
                            data[3],
                            Integer.parseInt(data[4]),
                            null,
                            data[5],
                            data[6],
                            data[7]
                    );
                // Ten parts put the utility name at index 5 and shift the IPs to indexes 6 to 8;
                // part 9 is not read.
                case 10:
                    // fields from index 1: URL;SSL fingerprint;authToken;discovery port;utility name;ip_address1;ip_address2;ip_address3
                    return new PcSettings(
                            new URL(data[1]),
                            data[2],
                            data[3],
                            Integer.parseInt(data[4]),
                            data[5],
                            data[6],
                            data[7],
                            data[8]);
                // Sixteen parts reuse the ten-part layout and add websocket fields from indexes 9
                // to 14; part 15 is not read.
                case 16:
                    PcSettings settings = new PcSettings(
                            new URL(data[1]),
                            data[2],
                            data[3],
                            Integer.parseInt(data[4]),
                            data[5],
                            data[6],
                            data[7],
                            data[8]);
                    // An empty ws URI part skips the whole block, leaving all six websocket fields
                    // null even when parts 10 to 14 hold text.
                    if (data[9] != null && data[9].length() > 0) {
                        settings.wsUri = new URI(data[9]);
                        settings.wsSslFingerPrint = data[10];
                        settings.wsServerId = data[11];
                        settings.wsMobileId = data[12];
                        settings.wsNetId = data[13];
                        settings.wsEncryptionKey = data[14];
                    }

                    // fields 9-14: ws uri;ws SSL fingerprint;ws serverId;ws mobileId;ws netId;ws encryption key
                    return settings;
                default:
                    AppLog.logVerbose(TAG, "Invalid number of fields. Could not make pcSettings object based on QR tag");
                    break;
            }
        } catch (Exception e) {
            AppLog.logError(TAG, "Could not make pcSettings object based on QR tag", e);
        }
        return null;
    }

    /**
     * Builds a new list on each call, in the order ipAddress1, ipAddress2, ipAddress3, skipping
     * null or empty entries; with only ipAddress2 set, the list has one element.
     */
    public List<String> getFallbackIpAddresses() {
        List<String> list = new ArrayList<String>();
        if (ipAddress1 != null && ipAddress1.length() > 0) {
            list.add(ipAddress1);
        }
        if (ipAddress2 != null && ipAddress2.length() > 0) {
            list.add(ipAddress2);
        }
        if (ipAddress3 != null && ipAddress3.length() > 0) {
            list.add(ipAddress3);
        }
        return list;
    }

}
