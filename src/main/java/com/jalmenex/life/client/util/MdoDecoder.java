package com.jalmenex.life.client.util;

import com.jalmenex.life.jsonmapping.JsonMapper;
import com.jalmenex.life.jsonmapping.JsonMappingFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Decodes medical data objects from JSON or binary key-value streams.
 */
public class MdoDecoder {
	
	/**
	 * Layout is a version short, which must be 1, then a UTF string holding the category, which is
	 * skipped, then the key-value body. Any other version throws before the rest is read.
	 */
	private static Map<String, Object> readBinary(InputStream data) throws IOException {
		final DataInputStream in = new DataInputStream(data);
		if (in.readShort() != 1) {
			throw new UnsupportedEncodingException("Only version 1 is supported");
		}
		in.readUTF(); // discard category

		return BinaryDecoder.decodeMedicalData(in, "");
	}
	
	/**
	 * Decode an MDO from a stream.
	 * @param data MDO data as a stream of bytes.
	 * @param encoding The data format of the MDO (either {@code JSON} or {@code BinaryKeyValue}).
	 * @param legacyClassname The classname of the MDO.
	 *    If the MDO format is JSON, this parameter is ignored and the
	 *    correct type is taken from {@code targetClass} instead.
	 * @param <T> The type of MDO that is being decoded.
	 * @param targetClass The type of MDO to read.
	 * @return The MDO instance that represents the data.
	 * @throws IOException If the data could not be converted
	 *    into the proper format.
	 */
	public static <T> T decodeMdo(InputStream data, String encoding, String legacyClassname, Class<T> targetClass) throws IOException {
		T result;
		// Encoding names match ignoring case. Any other value, including null, throws
		// UnsupportedEncodingException. For JSON, legacyClassname is ignored.
		if ("JSON".equalsIgnoreCase(encoding)) {
			result = JsonMapper.fromJson(JsonMappingFactory.tolerantFactory(), data, targetClass);
		} else if ("BinaryKeyValue".equalsIgnoreCase(encoding)) {
			Map<String,Object> o = readBinary(data);
			result = BinaryDecoder.map(o, legacyClassname, targetClass);
		} else {
			throw new UnsupportedEncodingException(encoding);
		}
		return result;
	}
	
}
