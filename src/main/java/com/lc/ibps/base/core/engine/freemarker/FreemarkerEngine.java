/*
 * Renders FreeMarker template text with a map of variables and returns the output as a string.
 */
package com.lc.ibps.base.core.engine.freemarker;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Freemarker 模板引擎
 */
@Component
public class FreemarkerEngine {

	/**
	 * A single configuration is shared by every render and is fixed to the 2.3.30 behaviour level.
	 */
	private final Configuration configuration = new Configuration(Configuration.VERSION_2_3_30);

	/**
	 * 以字符串模板和变量生成内容
	 */
	public String parseByStringTemplate(String templateContent, Map<String, Object> vars) throws TemplateException, IOException {
		StringWriter writer = new StringWriter();
		// The template is compiled from the text on every call, and nothing is cached here. Syntax
		// errors and failed evaluations surface as TemplateException.
		new Template("template", templateContent, configuration).process(vars, writer);
		return writer.toString();
	}
}
