package com.lc.ibps.base.framework.validation.handler;

/**
 * 处理器校验
 *
 * @param <T> 校验类型
 */
public interface IHandlerValidator<T> {

	HandlerValidationErrors validate(String[] args);
}
