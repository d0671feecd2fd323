/*
 * Reads values from a Spring Environment: single properties directly, and lists of objects through
 * Spring Boot's Binder.
 */
package com.lc.ibps.base.core.util;

import java.util.List;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;

/**
 * 环境配置读取工具
 */
public class EnvUtil {

	public static String getProperty(Environment env, String key) {
		return env.getProperty(key);
	}

	public static <T> T getProperty(Environment env, String key, Class<T> clazz, T defaultValue) {
		return env.getProperty(key, clazz, defaultValue);
	}

	/**
	 * 绑定对象列表，如 key[0].name、key[0].value；未配置时返回 null
	 */
	public static <T> List<T> getObjectProperties(Environment env, String key, Class<T> clazz) {
		// Binder reads indexed keys, so key[0].name and key[1].name become two objects in order.
		// With nothing under key, bind gives an empty result, which orElse turns into null.
		return Binder.get(env).bind(key, Bindable.listOf(clazz)).orElse(null);
	}
}
