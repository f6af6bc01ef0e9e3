/*
 * Converts between protobuf messages and service codes. executeRequest wraps an outgoing message
 * in a request entity whose packet carries the code looked up from the message's class name.
 * executeResponseWithServiceCode turns a received body back into a message by resolving the class
 * mapped to the code. For codes that ServiceCodeMapping.isDecode marks, the body is unzipped and
 * then DES-decrypted before parsing, which reverses the encrypt-then-zip order in
 * HYRequestEntity.data.
 */
package com.j1.wireless.Business;

import com.google.protobuf.GeneratedMessage;
import com.j1.pb.service.mapping.ServiceCodeMapping;
import com.j1.util.DESUtils;
import com.j1.util.GZipUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class HYBusiness {

	static HYBusiness business = null;

	/**
	 * Creates the shared instance on the first call; later calls return that same object.
	 */
	public static HYBusiness shareInstance() {
		if (business != null) {
			return business;
		}

		business = new HYBusiness();

		return business;
	}

	public HYRequestEntity executeRequest(GeneratedMessage entity) {
		HYRequestEntity request = new HYRequestEntity();
		request.entity = entity;
		request.serviceCode = ServiceCodeMapping.getCodeByModel(entity
				.getClass().getName());
		// The code is copied onto the packet as well as the entity, because the packet header is
		// what gets written out.
		request.packet.serviceCode = request.serviceCode;

		return request;
	}

	public GeneratedMessage executeResponseWithServiceCode(int serviceCode,
			ByteBuffer data) {
		String className = ServiceCodeMapping.getModelByCode(serviceCode);

		try {

			byte[] bytes = null;
			if (ServiceCodeMapping.isDecode(serviceCode)) {
				// Encoded bodies are unzipped before they are decrypted, the reverse of the order
				// used when sending.
				byte[] unGZipBytes = GZipUtils.unGZip(data.array());
				bytes = DESUtils.decrypt(unGZipBytes, "12345678");
			}

			else {
				bytes = data.array();
			}

			// Protobuf message classes are resolved by name and parsed via their static parseFrom
			Class<?> cls = Class.forName(className);
			Method method = cls.getMethod("parseFrom", byte[].class);
			// parseFrom is static, so it is invoked with a null receiver.
			return (GeneratedMessage) method.invoke(null, bytes);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any failure in unzipping, decrypting, class lookup or parsing is printed and ends here,
		// so callers must expect a null message.
		return null;
	}

	public String entityClassNameWithServiceCode(int serviceCode) {
		return null;
	}

	public int serviceCodeWithClass(Class<?> cls) {
		return ServiceCodeMapping.getCodeByModel(cls.getName());
	}

}
