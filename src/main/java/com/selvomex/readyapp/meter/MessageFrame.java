/*
 * Mutable holder for one message: an id, an UpdateTarget as header, a KeyType as payload, data
 * bytes with a separately stored length, and checksum bytes. The constructor stores each array
 * reference as passed.
 */
package com.selvomex.readyapp.meter;

import app.session.command.UpdateTarget;
import app.session.command.KeyType;

public class MessageFrame {
    public int messageId;
    public UpdateTarget header;
    public KeyType payload;
    public byte[] data;
    public int length;
    public byte[] checksum;

    public MessageFrame(int messageId, UpdateTarget header, KeyType payload, byte[] data, int length, byte[] checksum) {
        this.messageId = messageId;
        this.header = header;
        this.payload = payload;
        this.data = data;
        this.length = length;
        this.checksum = checksum;
    }




}
