/*
 * Holds one shared client socket in a static field and provides helpers for a binary frame format
 * whose numbers are little-endian. sendBytes passes each outgoing array to a new SocketSendThread
 * on whatever socket setSocket last stored. setSocket(null) shuts down and closes the current
 * socket. buildFrame lays out '@', a message id, the bytes 1 and 0, a two-byte payload length and
 * then the GB2312 payload. buildXmlMessage wraps text in a small XML document and frames it with
 * id 41. The conversion methods put the low byte first, and readShortAt, getLengthField and
 * readLength read such fields at fixed offsets.
 */
package com.pelderio.smartvideophone05.util;

import android.util.Xml;

import com.pelderio.smartvideophone.ansheng.net.SocketSendThread;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import org.xmlpull.v1.XmlSerializer;

public class SocketManager {

    // Socket
    public static Socket socket = null;
    // instance
    public static SocketManager instance = null;

    public static synchronized SocketManager getInstance() {
        if (instance == null) {
            instance = new SocketManager();
        }
        return instance;
    }

    /**
     * set Socket
     *
     * @param s
     */
    public static void setSocket(Socket s) {
        // Each shutdown and the close sit in their own try, so a failure in one step does not skip
        // the later ones. A non-null argument simply replaces the stored reference.
        if (s == null) {
            if (socket != null) {
                try {
                    socket.shutdownInput();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException npe) {

                }
                try {
                    socket.shutdownOutput();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException npe) {

                }
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException npe) {

                }
            }
            socket = null;
        } else {
            socket = s;
        }
    }

    /**
     * 获取Socket对象
     *
     * @return
     */
    public static Socket getSocket() {
        // Returns whatever setSocket stored last, or null before the first call and after
        // setSocket(null).
        Socket resultSocket;
        resultSocket = socket;
        return resultSocket;

    }

    /**
     * short数据的转换
     *
     * @param data
     * @param begin
     * @return
     */
    public int readShortAt(byte[] data, int begin) {
        // Takes the two bytes at begin, low byte first, and sign-extends the short into the int.
        // For example, {0x34, 0x12} gives 4660 and {0xFF, 0xFF} gives -1. begin + 2 must not
        // exceed data.length.
        int value;
        byte[] tempbyte = new byte[2];
        System.arraycopy(data, begin, tempbyte, 0, 2);
        value = this.bytesToShort(tempbyte);
        return value;
    }

    /**
     * 发送字符数组
     *
     * @param d
     * @return
     */
    public boolean sendBytes(byte[] d) {
        // The result is true as soon as a send thread is started, not once the bytes are written.
        // It is false when data is null or no socket is set. Each call starts its own thread.
        boolean result = false;
        Socket st = getSocket();
        byte[] data = d;
        if (data != null && st != null) {
            new Thread(new SocketSendThread(st, data)).start();
            // The logged text decodes the frame with the platform default charset.
            AppLogger.getInstance().log("mSendMsgData", new String(data, 0, data.length));
            result = true;
        }
        return result;
    }

    /**
     * Frame消息封装
     *
     * @param r_id
     * @param msg
     * @return
     */
    public byte[] buildFrame(byte r_id, String msg) {
        byte[] result = null;
        // Null and empty messages both produce the six-byte header with a zero length.
        if (msg == null || msg.equals("")) {
            result = new byte[6];
            result[0] = (byte) '@';
            result[1] = r_id;
            result[2] = 1;
            result[3] = 0X00;
            byte[] msgLen = this.shortToBytes((short) 0);
            result[4] = msgLen[0];
            result[5] = msgLen[1];
        } else {
            result = null;
            byte[] buff;
            try {
                buff = msg.getBytes("GB2312");
                int len = buff.length;

                // For id 41 and "AB" the frame is '@', 41, 1, 0, 2, 0, 'A', 'B'.
                result = new byte[len + 6];
                result[0] = (byte) '@';
                result[1] = r_id;
                result[2] = 1;
                result[3] = 0X00;
                // The cast keeps only the low 16 bits of len, which is all the two-byte field can
                // hold.
                byte[] msgLen = this.shortToBytes((short) len);
                result[4] = msgLen[0];
                result[5] = msgLen[1];
                for (int i = 0; i < len; i++) {
                    result[i + 6] = buff[i];
                }
            } catch (UnsupportedEncodingException e) {
                // If GB2312 is unavailable, result stays null and the caller gets null.
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Low byte first: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}. Only four bytes are taken, so
     * the sign of the shift does not matter.
     */
    public byte[] intToBytes(int val) {
        byte[] buffer = new byte[4];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (Integer.valueOf(val & 0xFF)).byteValue();
            val = val >> 8;
        }
        return buffer;
    }

    public byte[] buildXmlMessage(String msg) {
        byte[] result = null;
        /**
         * 使用Android系统自带的XmlSerializer生成xml
         */
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try {
            xmlSerializer.setOutput(stringWriter);

            // true makes the declaration standalone, so the output is the XML declaration followed
            // by <Message><DevHard>msg</DevHard></Message>, with msg escaped by the serializer.
            xmlSerializer.startDocument("UTF-8", true);

            xmlSerializer.startTag("", "Message");
            xmlSerializer.startTag("", "DevHard");
            xmlSerializer.text(msg);
            xmlSerializer.endTag("", "DevHard");
            xmlSerializer.endTag("", "Message");

            xmlSerializer.endDocument();
            String xmlContext = stringWriter.toString();
            AppLogger.getInstance().log("XML",xmlContext);
            result = this.buildFrame((byte) 41, xmlContext);
        } catch (Exception e) {
            AppLogger.getInstance().log("XML","ERROR:"+e.toString());
            result = null;
        }
        return result;
    }

    /**
     * short转换字符数组
     *
     * @param val
     * @return
     */
    public byte[] shortToBytes(short val) {
        // Low byte first: 300 (0x012C) becomes {0x2C, 0x01}.
        byte[] buffer = new byte[2];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (Integer.valueOf(val & 0xFF)).byteValue();
            val = (short) (val >> 8);
        }
        return buffer;
    }

    /**
     * 字符到short的转换
     *
     * @param buff
     * @return
     */
    public short bytesToShort(byte[] buff) {
        short val;
        byte[] buffer = buff;
        // Masking the low byte stops its sign bit from spreading into the high byte; {0x2C, 0x01}
        // gives 300. buff needs at least two bytes.
        val = (short) (buffer[0] & 0x000000FF);
        val |= (short) ((buffer[1] << 8) & 0x0000FF00);
        return val;
    }

    public short getLengthField(byte[] data) {
        byte[] Temp = new byte[2];
        // Reads offsets 5 and 6 as a little-endian short, so data must hold at least seven bytes.
        Temp[0] = data[5];
        Temp[1] = data[6];
        return bytesToShort(Temp);
    }

    public int bytesToInt(byte[] buf) {
        // Reverses intToBytes: {0x04, 0x03, 0x02, 0x01} gives 0x01020304. buf needs four bytes.
        return (buf[0] & 0x000000FF | (buf[1] << 8) & 0x0000FF00 | (buf[2] << 16) & 0x00FF0000 | (buf[3] << 24)
                & 0xFF000000);
    }

    /**
     * 根据字符获取类型
     *
     * @param buff
     * @return
     */
    public int getType(byte[] buff) {
        byte[] buffer = buff;
        // Returns the first byte as an unsigned value from 0 to 255; '@' gives 64.
        return buffer[0] & 0xFF;
    }

    /**
     * 读取长度
     *
     * @param buff
     * @return
     */
    public int readLength(byte[] buff) {
        byte[] buffer = buff;
        byte[] tempLen = new byte[4];
        // Copies bytes 1 to 4 and decodes them as a little-endian int, so buff needs at least five
        // bytes.
        for (int i = 0; i < 4; i++) {
            tempLen[i] = buffer[1 + i];
        }
        return this.bytesToInt(tempLen);

    }
}
