package com.lc.ibps.base.core.util;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.CharsetUtil;

import java.io.InputStream;

/**
 * 文件工具
 */
public class FileUtil {

	/**
	 * 读取流内容
	 * @param is 输入流
	 * @param charset 字符集
	 * @param isClose 读取后是否关闭流
	 */
	public static String readFile(InputStream is, String charset, boolean isClose) {
		String content = IoUtil.read(is, false).toString(CharsetUtil.charset(charset));
		if (isClose) {
			IoUtil.close(is);
		}
		return content;
	}
}
