/*
 * Keeps the Spring application context in a static field once Spring calls setApplicationContext,
 * so static code can look up beans by type or by name.
 */
package com.lc.ibps.base.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 应用上下文工具，由应用扫描 com.lc.ibps 时注册
 */
@Component
public class AppUtil implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		// Until Spring sets this, context is null and both getBean methods throw
		// NullPointerException, which their catch does not handle.
		context = applicationContext;
	}

	/**
	 * 按类型获取 bean，不存在时返回 null
	 */
	public static <T> T getBean(Class<T> clazz) {
		// Any BeansException, such as a missing bean or several matching beans, becomes null, so
		// callers must check the result.
		try {
			return context.getBean(clazz);
		} catch (BeansException e) {
			return null;
		}
	}

	/**
	 * 按名称获取 bean，不存在时返回 null
	 */
	public static Object getBean(String name) {
		try {
			return context.getBean(name);
		} catch (BeansException e) {
			return null;
		}
	}
}
