/*
 * Builds a sample instance by reflection: it creates the object with its no-arg constructor, then
 * fills the non-static, non-final fields of the class and its superclasses.
 */
package com.lc.ibps.base.framework.data.logger.utils;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.IdUtil;

import com.lc.ibps.base.core.exception.BaseException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

/**
 * 构造模拟数据
 */
public class ReflectionMockUtil {

	/**
	 * 构造一个实例：idAttribute 为新的主键，其余普通字段（含父类的）为对应类型的值
	 */
	public static Object mock(Class<?> clazz, String idAttribute) {
		try {
			// A missing or inaccessible no-arg constructor throws a ReflectiveOperationException,
			// which ends up as a BaseException.
			Object data = clazz.getDeclaredConstructor().newInstance();
			// Walks up to Object so that inherited fields get values too.
			for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
						continue;
					}
					Class<?> type = field.getType();
					// The id field gets a new Snowflake id converted to its type, Date fields get
					// the current time, and every other field gets 1 converted to its type, so a
					// String field becomes "1".
					Object value = field.getName().equals(idAttribute) ? Convert.convertQuietly(type, IdUtil.getSnowflakeNextIdStr(), null)
							: Date.class.isAssignableFrom(type) ? new Date() : Convert.convertQuietly(type, 1, null);
					// A failed conversion gives null, and the field then keeps its default.
					if (value != null) {
						field.setAccessible(true);
						field.set(data, value);
					}
				}
			}
			return data;
		} catch (ReflectiveOperationException e) {
			throw new BaseException(e);
		}
	}
}
