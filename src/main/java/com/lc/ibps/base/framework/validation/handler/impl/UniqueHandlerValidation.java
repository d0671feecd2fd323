/*
 * Acts as an in-process lock keyed by a string: validate claims the key in a static set shared by
 * all instances, and release frees it. If another holder already has the key, validate returns an
 * error instead. Without a release after a successful validate, the key stays held.
 */
package com.lc.ibps.base.framework.validation.handler.impl;

import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 唯一处理器：同一 key 同时只有一个持有者，持有者释放前其他校验报错
 */
public class UniqueHandlerValidation implements IHandlerValidator<UniqueHandlerValidation> {

	private static final Set<String> HELD_KEYS = ConcurrentHashMap.newKeySet();

	private final String key;
	private final String action;
	private boolean held;

	public UniqueHandlerValidation(String key, String action) {
		this.key = key;
		this.action = action;
	}

	@Override
	public HandlerValidationErrors validate(String[] args) {
		HandlerValidationErrors errors = new HandlerValidationErrors();
		// Adding to a concurrent key set is atomic, so when two claims race only one gets true.
		held = HELD_KEYS.add(key);
		if (!held) {
			// Example: key "sync" with action "import" gives "[sync] import is running".
			errors.add(String.format("[%s] %s is running", key, action));
		}
		return errors;
	}

	/**
	 * 释放持有的 key
	 */
	public void release() {
		// Only the instance that claimed the key removes it, so a rejected validator calling
		// release leaves the holder's claim intact.
		if (held) {
			HELD_KEYS.remove(key);
			held = false;
		}
	}
}
