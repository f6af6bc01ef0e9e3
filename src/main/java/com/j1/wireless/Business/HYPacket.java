/*
 * Fixed 16-byte packet header made of four big-endian ints: total length, version, service code
 * and token. A new packet takes a fresh token from HYSender and version 1. resetPack reads a
 * header and derives the body length from it, and data writes one, deriving the total length from
 * bodyLength.
 */
package com.j1.wireless.Business;

import com.j1.wireless.sender.HYSender;

import java.nio.ByteBuffer;

public class HYPacket {

	public int length;
	public int bodyLength;
	public int version;
	public int serviceCode;
	public int token;

	public HYPacket() {
		super();
		token = HYSender.createRequestToken();
		version = 1;
	}

	public boolean resetPack(ByteBuffer data) {
		
		length = data.getInt();
		version = data.getInt();
		serviceCode = data.getInt();
		token = data.getInt();
		// For example, a length of 116 gives a bodyLength of 100.
		bodyLength = length - HYPacket.PacketLength();
		
		return true;
		
	}

	public ByteBuffer data() {

		ByteBuffer byteBuffer = ByteBuffer.allocate(HYPacket.PacketLength());

		// Header layout: total length, version, service code, token
		length = bodyLength + HYPacket.PacketLength();
		
		byteBuffer.putInt(length);
		byteBuffer.putInt(version);
		byteBuffer.putInt(serviceCode);
		byteBuffer.putInt(token);

		// The flip makes the buffer readable from position 0 with a limit of 16.
		byteBuffer.flip();

		return byteBuffer;
	}

	public static int PacketLength() {
		return 4 * 4;
	}

}
