/*
 * Wraps one shared Jackson ObjectMapper for converting between JSON text, maps and typed objects.
 * Unknown JSON properties are ignored, and dates use yyyy-MM-dd HH:mm:ss in the JVM default time
 * zone. IOExceptions from reading or writing are rethrown as BaseException with code 0.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.base.core.exception.BaseException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;

/**
 * JSON 工具，日期按 yyyy-MM-dd HH:mm:ss 读写，忽略未知属性
 */
public class JacksonUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
			.setTimeZone(TimeZone.getDefault());

	public static String toJsonString(Object object) {
		try {
			return MAPPER.writeValueAsString(object);
		} catch (IOException e) {
			throw new BaseException(e);
		}
	}

	public static Map<String, Object> toMap(String json) {
		// The Map<String, Object> type makes nested objects come back as maps and arrays as lists.
		return read(json, MAPPER.getTypeFactory().constructMapType(Map.class, String.class, Object.class));
	}

	public static <T> T getDTO(String json, Class<T> clazz) {
		return read(json, MAPPER.constructType(clazz));
	}

	public static <T> T getDTO(Map<String, Object> map, Class<T> clazz) {
		// convertValue maps the input without producing text. Its failures surface as Jackson's
		// IllegalArgumentException, not as BaseException.
		return MAPPER.convertValue(map, clazz);
	}

	/**
	 * 取 JSON 对象的一个属性值
	 */
	public static Object get(String json, String attribute) {
		// Parses the whole text into a map and returns one top-level value. A missing attribute
		// gives null.
		return toMap(json).get(attribute);
	}

	private static <T> T read(String json, JavaType type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw new BaseException(e);
		}
	}
}
