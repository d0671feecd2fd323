/*
 * Null-safe check in which null and empty collections both count as empty.
 */
package com.lc.ibps.base.core.util;

import java.util.Collection;

/**
 * 集合工具
 */
public class Collections {

	public static boolean isNotEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}
}
