/*
 * Null-or-empty checks delegated to Hutool's ObjectUtil, with isNotEmpty as the exact negation.
 */
package com.lc.ibps.base.core.util;

import cn.hutool.core.util.ObjectUtil;

/**
 * 对象判空工具
 */
public class BeanUtils {

	/**
	 * null、空字符串、空集合、空 Map、空数组均为空
	 */
	public static boolean isEmpty(Object o) {
		return ObjectUtil.isEmpty(o);
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}
}
