/*
 * Outgoing request made of a protobuf message and the packet header that frames it. data builds
 * the bytes to send as the 16-byte header followed by the body. The body is the serialized
 * message, or, when ServiceCodeMapping.isDecode holds for the message's code, that message
 * DES-encrypted and then gzipped.
 */
package com.j1.wireless.Business;

import com.google.protobuf.GeneratedMessage;
import com.j1.pb.service.mapping.ServiceCodeMapping;
import com.j1.util.DESUtils;
import com.j1.util.GZipUtils;

import java.nio.ByteBuffer;

public class HYRequestEntity {

	public int serviceCode;
	public GeneratedMessage entity;
	public HYPacket packet;

	public HYRequestEntity() {
		super();
		packet = new HYPacket();
	}

	public void setToken(int token) {
		packet.token = token;
	};

	public int getToken() {
		return packet.token;
	};

	public byte[] data() {

		// The service code is recomputed from the message class when serializing, and it
		// overwrites whatever code was set on the packet earlier.
		int serviceCode = ServiceCodeMapping.getCodeByModel(entity.getClass().getName());
		packet.serviceCode = serviceCode;
		byte[] modelByteBuffer = entity.toByteArray();

		byte[] dataByteBuffer = null;

		if (ServiceCodeMapping.isDecode(serviceCode)) {
			byte[] enBytes = null;
			try {
				enBytes = DESUtils.encrypt(modelByteBuffer, "12345678");
			} catch (Exception e) {
				e.printStackTrace();
			}
			dataByteBuffer = GZipUtils.gZip(enBytes);

		} else {
			dataByteBuffer = modelByteBuffer;
		}

		// This must be set before packet.data(), because the header's total length is derived from
		// it; for example, a 100-byte body gives a length of 116.
		packet.bodyLength = dataByteBuffer.length;

		byte[] packetByteBuffer = packet.data().array();

		ByteBuffer byteBuffer = ByteBuffer.allocate(packetByteBuffer.length + dataByteBuffer.length);

		byteBuffer.put(packetByteBuffer);
		byteBuffer.put(dataByteBuffer);
		byteBuffer.flip();

		return byteBuffer.array();
	}

}
