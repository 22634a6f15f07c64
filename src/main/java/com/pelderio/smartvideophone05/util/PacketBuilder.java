/*
 * Builds framed byte packets from a fixed first byte, the payload length plus 3 as four ASCII
 * digits, a function code, a type code, a status byte and the payload in GB2312. Every public
 * method uses function code 0x6c and status 0x01. Each one's type code equals, in hex, the number
 * in its name, e.g. encodeCode12 uses 0x0c.
 */
package com.pelderio.smartvideophone05.util;

import java.io.UnsupportedEncodingException;

public class PacketBuilder {
	/**
	 * Returns null if GB2312 cannot be used.
	 */
	private static byte[] buildFrame(byte funcCode, byte typeCode, byte status, String data){
		int dataLength = 0;
		
		if (data == null){
			// The 3 counts the function, type and status bytes.
			dataLength = 0 + 3;
		}else{
			try {
				dataLength = data.getBytes("GB2312").length + 3;

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		byte[] packet = null;
		
		// With no payload bytes, the frame is just the 8-byte header with the length written as
		// "0003".
		if (dataLength == 3){
			packet = new byte[8];
			// 起始位
			packet[0] = 0x40;
			packet[1] = 0x30;
			packet[2] = 0x30;
			packet[3] = 0x30;
			packet[4] = 0x33;

			packet[5] = funcCode;
			packet[6] = typeCode;
			packet[7] = status;
		}
		
		if (dataLength > 3){
			String qq = "" + dataLength;
			byte[] dataLengthArray = qq.getBytes();

			// Size is 5 bytes for the first byte and length digits, plus dataLength. A payload
			// "ab" gives dataLength 5 and a 10-byte packet: first byte, "0005", the three codes,
			// then 'a' and 'b'.
			packet = new byte[dataLength + 5];
			packet[0] = 0x40;
			// length is written as four ASCII digits, left-padded with '0'
			int s = 4 - qq.length();
			for (int i = 0; i < 4; i++) {
				if (i < s) {
					packet[1 + i] = 0x30;
				} else {
					packet[1 + i] = dataLengthArray[i - s];
				}
			}
			packet[5] = funcCode;
			packet[6] = typeCode;
			packet[7] = status;
			try {
				byte[] dataArray = data.getBytes("GB2312");
				for (int j = 0; j < dataLength - 3; j++) {
					packet[8 + j] = dataArray[j];
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				packet = null;
			}
		}
		
        return packet;
	}
	
	public static byte[] encodeCode12(String data){
		return buildFrame((byte) 0x6c , (byte) 0x0c, (byte) 0x01 , data);
	}
	
	public static byte[] encodeCode13(String data){
		return buildFrame((byte)0x6c, (byte)0x0d, (byte)0x01 , data);
	}
	
	public static byte[] encodeCode14(String data){
		return buildFrame((byte)0x6c, (byte)0x0e, (byte)0x01 , data);
	}
	
	public static byte[] encodeCode16(String data){
		return buildFrame((byte)0x6c, (byte)0x10, (byte)0x01 , data);
	}
	
	public static byte[] encodeCode15(String data){
		return buildFrame((byte)0x6c, (byte)0x0f, (byte)0x01 , data);
	}
}
