/*
 * Mutable holder for one packet's tag, receiver, sender, declared length and payload bytes. Only
 * the payload can be read back, and setPayload keeps the given array itself rather than a copy.
 */
package com.pelderio.smartvideophone05.packet;

public class PacketData {
    private String tag;
    private String receiver;
    private String sender;
    private int length;
    private byte[] payload;

    public void setLength(int length) {
        this.length = length;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }
}
