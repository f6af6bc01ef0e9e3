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

	public static HYBusiness shareInstance() {
		if (business != null) {
			return business;
		}

		business = new HYBusiness();

		return business;
	}

	public HYRequestEntity executeRequest(GeneratedMessage entity) {
		HYRequestEntity response = new HYRequestEntity();
		response.entity = entity;
		response.serviceCode = ServiceCodeMapping.getCodeByModel(entity
				.getClass().getName());
		response.packet.serviceCode = response.serviceCode;

		return response;
	}

	public GeneratedMessage executeResponseWithServiceCode(int service,
			ByteBuffer data) {
		String className = ServiceCodeMapping.getModelByCode(service);

		try {

			byte[] bytes = null;
			if (ServiceCodeMapping.isDecode(service)) {
				byte[] unGZipBytes = GZipUtils.unGZip(data.array());
				bytes = DESUtils.decrypt(unGZipBytes, "12345678");
			}

			else {
				bytes = data.array();
			}

			// Protobuf message classes are resolved by name and parsed via their static parseFrom
			Class<?> cls = Class.forName(className);
			Method method = cls.getMethod("parseFrom", byte[].class);
			Object result = method.invoke(null, bytes);

			GeneratedMessage message = (GeneratedMessage) result;

			return message;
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

		return null;
	}

	public String entityClassNameWithServiceCode(int serviceCode) {
		return null;
	}

	public int serviceCodeWithClass(Class<?> cls) {
		return ServiceCodeMapping.getCodeByModel(cls.getName());
	}

}
