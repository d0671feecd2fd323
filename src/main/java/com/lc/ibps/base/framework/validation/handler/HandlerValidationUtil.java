package com.lc.ibps.base.framework.validation.handler;

import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;

/**
 * 处理器校验工具
 */
public class HandlerValidationUtil {

	/**
	 * 创建唯一处理器校验
	 * @param key 锁的 key
	 * @param action 动作，用于提示
	 * @param message 自定义提示（本模块未使用）
	 * @param args 提示参数（本模块未使用）
	 */
	public static IHandlerValidator<UniqueHandlerValidation> createUniqueHandlerValidator2(String key, String action, String message, Object[] args) {
		return new UniqueHandlerValidation(key, action);
	}

	/**
	 * 执行后释放唯一处理器的锁
	 */
	public static void processAfterInvoke(IHandlerValidator<?> validator) {
		if (validator instanceof UniqueHandlerValidation) {
			((UniqueHandlerValidation) validator).release();
		}
	}
}
