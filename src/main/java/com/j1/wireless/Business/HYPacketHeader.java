/*
 * Standalone 16-byte header with the same four fields as HYPacket. data serializes them big-endian
 * through ByteBuffer, while getBytes encodes a single int little-endian, lowest byte first.
 */
package com.j1.wireless.Business;

import java.nio.ByteBuffer;

public class HYPacketHeader {

	public int length;
	public int version;
	public int serviceCode;
	public int token;

	public int packetHeaderSize() {
		return 16;
	}

	public byte[] getBytes(int value) {
		byte[] buf = new byte[4];
		// For example, 0x01020304 becomes the bytes 04 03 02 01.
		buf[0] = (byte) (value & 0xff);
		buf[1] = (byte) ((value & 0xff00) >> 8);
		buf[2] = (byte) ((value & 0xff0000) >> 16);
		buf[3] = (byte) ((value & 0xff000000) >> 24);
		return buf;
	}

	public byte[] data() {
		ByteBuffer bb = ByteBuffer.allocate(16);
		bb.putInt(length);
		bb.putInt(version);
		bb.putInt(serviceCode);
		bb.putInt(token);
		return bb.array();
	}

}
