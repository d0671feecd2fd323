/*
 * Collects validation messages, where any message means the check failed.
 */
package com.lc.ibps.base.framework.validation.handler;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理器校验错误
 */
public class HandlerValidationErrors {
	private final List<String> messages = new ArrayList<>();

	public void add(String message) {
		messages.add(message);
	}

	public boolean hasError() {
		return !messages.isEmpty();
	}

	@Override
	public String toString() {
		// Example: messages a and b print as "a; b", and no messages print an empty string.
		return String.join("; ", messages);
	}
}
