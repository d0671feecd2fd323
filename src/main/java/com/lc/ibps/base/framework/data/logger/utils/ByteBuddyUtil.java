package com.lc.ibps.base.framework.data.logger.utils;

import java.lang.reflect.Proxy;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.ClassFileVersion;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;

import org.springframework.data.elasticsearch.annotations.Document;

/**
 * 动态类工具
 */
public class ByteBuddyUtil {

	/**
	 * 创建 PO 的子类，其 @Document 的索引名与类型为 index（createIndex 按 index 写映射），其余与 PO 相同
	 * @param clazz 带 @Document 注解的 PO
	 * @param index 子类的索引名及类型
	 */
	public static Class<?> createElasticsearchDynamicSubPoClass(Class<?> clazz, String index) {
		Document document = clazz.getAnnotation(Document.class);
		Document subDocument = (Document) Proxy.newProxyInstance(Document.class.getClassLoader(), new Class<?>[] { Document.class },
				(proxy, method, args) -> "indexName".equals(method.getName()) || "type".equals(method.getName()) ? index : method.invoke(document, args));
		return new ByteBuddy(ClassFileVersion.JAVA_V8)
				.subclass(clazz)
				.annotateType(subDocument)
				.make()
				.load(clazz.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER)
				.getLoaded();
	}
}
