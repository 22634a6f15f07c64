/*
 * Builds outgoing byte frames for the text socket protocol. Every frame starts with '@', followed
 * by a four-digit ASCII decimal length. The named builders each fix a head, status and body byte
 * triple. Most of them pass the GB2312-encoded message to buildTextPacket, which appends the raw
 * bytes. buildStatusPacket instead goes through buildEncodedPacket, which Base64-encodes the
 * triple plus payload before framing. parseLength and getChecksum read fields back from a received
 * header.
 */
package com.pelderio.smartvideophone05.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class PacketCodec {

    private static PacketCodec instance = null;

    public static synchronized PacketCodec getInstance() {
        if (instance == null) {
            instance = new PacketCodec();
        }
        return instance;
    }

    public byte[] buildStatusPacket(String msg){
        // Status packets are the only ones here sent in the Base64 form.
        return buildEncodedPacket((byte) 109, (byte) 5, (byte) 1, msg, 0);
    }

    /**
     * 根据标记选择发送的数据报文
     *
     * @param msg
     * @param isAlt
     * @return
     */
    public byte[] buildSelectedPacket(String msg, boolean isAlt) {
        // The flag only changes the status byte, from 16 to 17; head and body stay the same.
        return isAlt?buildAltDataPacket(msg):buildDataPacket(msg);
    }


    /**
     * Base64编码报文
     *
     * @param head
     * @param status
     * @param body
     * @return
     */
    public byte[] buildEncodedPacket(byte head, byte status, byte body, String msg,int len) {
        // A null or empty message leaves only the three type bytes. The two ifs below cover every
        // case because length is never below 3.
        int length;
        byte[] message = null;
        if (msg == null) {
            length = 3;
        } else {
            try {
                length = msg.getBytes("GB2312").length + 3;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        if (length == 3) {
            message = new byte[] { head, status, body };
        }
        if (length > 3) {
            message = new byte[length];
            message[0] = head;
            message[1] = status;
            message[2] = body;
            try {
                byte[] bytes = msg.getBytes("GB2312");
                System.arraycopy(bytes, 0, message, 3, bytes.length);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        // The length written after '@' counts Base64 text, not raw bytes. For "AB", 5 raw bytes
        // encode to 8 characters plus the newline that Base64.DEFAULT appends, so the header reads
        // "@0009" and the frame is 14 bytes.
        byte[] base64Bytes = Base64.encode(message, Base64.DEFAULT);
        byte[] result = new byte[base64Bytes.length + 5];
        result[0] = (byte) '@';
        String format = String.format(Locale.CHINA, "%04d", base64Bytes.length);
        // Only four digit bytes are copied, so the field holds lengths up to 9999.
        System.arraycopy(format.getBytes(), 0, result, 1, 4);
        System.arraycopy(base64Bytes, 0, result, 5, base64Bytes.length);
        return result;
    }

    /**
     * 上报状态
     *
     * @param msg
     * @return
     */
    public byte[] buildQueryPacket(String msg) {
        return buildTextPacket((byte) 113, (byte) 6, (byte) 1, msg);
    }

    /**
     * 发送数据数据
     *
     * @param msg
     * @return
     */
    public byte[] buildDataPacket(String msg) {
        return buildTextPacket((byte) 104, (byte) 16, (byte) 1, msg);
    }

    /**
     * 另一个路径发送数据数据
     *
     * @param msg
     * @return
     */
    public byte[] buildAltDataPacket(String msg) {
        return buildTextPacket((byte) 104, (byte) 17, (byte) 1, msg);
    }


    /**
     * 上报Ack
     *
     * @param msg
     * @return
     */
    public byte[] buildAckPacket(String msg) {
        return buildTextPacket((byte) 108, (byte) 2, (byte) 1, msg);
    }

    /**
     * 组装带长度头的文本报文
     *
     * @param head
     * @param status
     * @param body
     * @param msg
     * @return
     */
    public byte[] buildTextPacket(byte head, byte status, byte body, String msg) {
        // The header length counts the three type bytes plus the payload, but not '@' or the four
        // digits themselves, so the array is length + 5. For example, "AB" gives length 5 and the
        // 10-byte frame "@0005", head, status, body, 'A', 'B'.
        int length;
        byte[] message = null;
        if (msg == null) {
            length = 3;
        } else {
            try {
                length = msg.getBytes("GB2312").length + 3;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        if (length == 3) {
            // A null or empty message yields this fixed eight-byte frame with length "0003".
            message = new byte[] { (byte) '@', (byte) '0', (byte) '0', (byte) '0', (byte) '3', head, status, body };
        }
        if (length > 3) {
            String strLenBytes = "" + length;
            byte[] lenBytes = strLenBytes.getBytes();
            message = new byte[length + 5];
            //包头和长度对齐，长度不足4位时前面补'0'
            int tbCnt = 4 - strLenBytes.length();
            message[0] = (byte) '@';
            for (int i = 0; i < 4; i++) {
                if (i < tbCnt) {
                    message[i + 1] = (byte) '0';
                } else {
                    message[i + 1] = lenBytes[i - tbCnt];
                }

            }
            message[5] = head;
            message[6] = status;
            message[7] = body;
            try {
                byte[] bytes = msg.getBytes("GB2312");
                // length - 3 equals bytes.length, since both come from the same GB2312 encoding of
                // msg.
                for (int i = 0; i < length - 3; i++) {
                    message[i + 8] = bytes[i];
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        return message;

    }


    //获取报文头中的长度
    public int parseLength(byte[] data) {
        // Reads the four ASCII digits at offsets 1 to 4. It returns -1 when data is null, has
        // fewer than five bytes, or the digits do not parse; "@0005..." gives 5.
        int length = -1;
        try {
            length = Integer.valueOf(new String(data, 1, 4));
        } catch (NullPointerException npe) {
        } catch (IndexOutOfBoundsException ioe) {
        } catch (NumberFormatException nfe) {
        }
        return length;
    }

    public byte getChecksum(byte[] data) {
        // Only an eight-byte frame (the size of a payloadless text packet) yields a value, namely
        // its body byte at index 7; any other input gives 0.
        if (data == null || data.length != 8) {
            return 0;
        }
        return data[7];
    }
}
