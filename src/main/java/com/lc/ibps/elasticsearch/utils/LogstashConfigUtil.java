/*
 * Renders a Logstash JDBC-to-Elasticsearch pipeline configuration from a Freemarker template kept
 * on the classpath, one per database type. createConfig reads the template text through
 * readFtlContent, builds the variable map with createVars and renders it with the FreemarkerEngine
 * bean. createVars fills null JDBC settings from the Constants defaults, lowercases the table, key
 * and date-column names, and adds the Elasticsearch host list and any extra variables configured
 * on ElasticsearchConfigure.
 */
package com.lc.ibps.elasticsearch.utils;

import cn.hutool.core.io.resource.ClassPathResource;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.engine.freemarker.FreemarkerEngine;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.elasticsearch.config.ElasticsearchConfigure;

import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * logstash配置工具类
 */
public class LogstashConfigUtil {

	/**
	 * Template rendering errors and IO errors are rethrown as BaseException; dbType must match a
	 * template directory name under TEMPLATE_DIR.
	 */
	public static String createConfig(String dbType, String jdbcDriverClass, String jdbcConnectionString, String jdbcUser, String jdbcPassword, String tableName, String primaryKeyFieldName, List<String> dateColumns) {
		FreemarkerEngine freemarkEngine = AppUtil.getBean(FreemarkerEngine.class);

		String templateContent = readFtlContent(dbType, Constants.TEMPLATE_NAME);

		Map<String, Object> vars = createVars(dbType, jdbcDriverClass, jdbcConnectionString, jdbcUser, jdbcPassword, tableName, primaryKeyFieldName, dateColumns);
		try {
			return freemarkEngine.parseByStringTemplate(templateContent, vars);
		} catch (TemplateException | IOException e) {
			throw new BaseException(e);
		}
	}

	private static String readFtlContent(String dbType, String fileName) {
		// e.g. dbType "mysql" resolves to
		// template/logstash/jdbc/mysql/output.to.elasticsearch.ftl, built with the platform file
		// separator.
		String path = Constants.TEMPLATE_DIR + File.separator + dbType + File.separator + fileName;
		InputStream is = new ClassPathResource(path).getStream();
		String templateContent = FileUtil.readFile(is, "UTF-8", true);
		return templateContent;
	}

	public static Map<String, Object> createVars(String dbType, String jdbcDriverClass, String jdbcConnectionString, String jdbcUser, String jdbcPassword, String tableName, String primaryKeyFieldName, List<String> dateColumns) {
		ElasticsearchConfigure elasticsearchConfigure = AppUtil.getBean(ElasticsearchConfigure.class);
		// A missing ElasticsearchConfigure bean is reported with the ELASTICSEARCH_NOT_OPEN state
		// code before any variable is built.
		if(elasticsearchConfigure == null) {
			throw new BaseException(StateEnum.ERROR_SYSTEM_ELASTICSEARCH_NOT_OPEN.getCode(), StateEnum.ERROR_SYSTEM_ELASTICSEARCH_NOT_OPEN.getText());
		}
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put(Constants.DB_TYPE_PROPERTY_NAME, dbType);
		// Each null JDBC argument falls back to its Constants default; an empty string is kept as
		// given.
		vars.put(Constants.JDBC_DRIVER_CLASS_PROPERTY_NAME, Optional.ofNullable(jdbcDriverClass).orElse(Constants.JDBC_DRIVER_CLASS_DEFAULT_VALUE));
		vars.put(Constants.JDBC_CONNECTION_STRING_PROPERTY_NAME, Optional.ofNullable(jdbcConnectionString).orElse(Constants.JDBC_CONNECTION_STRING_DEFAULT_VALUE));
		vars.put(Constants.JDBC_USER_PROPERTY_NAME, Optional.ofNullable(jdbcUser).orElse(Constants.JDBC_USER_DEFAULT_VALUE));
		vars.put(Constants.JDBC_PASSWORD_PROPERTY_NAME, Optional.ofNullable(jdbcPassword).orElse(Constants.JDBC_PASSWORD_DEFAULT_VALUE));
		// tableName and primaryKeyFieldName must be non-null; both are lowercased, e.g. "T_USER"
		// becomes "t_user".
		vars.put(Constants.TABLE_NAME_PROPERTY_NAME, tableName.toLowerCase());
		vars.put(Constants.PRIMARY_KEY_FIELD_NAME_PROPERTY_NAME, primaryKeyFieldName.toLowerCase());
		vars.put(Constants.DATE_COLUMNS_PROPERTY_NAME, dateColumnsToLowerCase(dateColumns));

		List<String> elasticsearchHostPorts = elasticsearchConfigure.getHttpHostPortsListString();
		vars.put(Constants.ELASTICSEARCH_HOST_PORTS_PROPERTY_NAME, elasticsearchHostPorts);

		List<ElasticsearchConfigure.LogstashConfigVarible> logstashConfigVaribles = elasticsearchConfigure.getLogstashConfigVaribles();
		if (logstashConfigVaribles != null) {
			// Configured variables are written last, so one whose name matches a built-in key such
			// as "tableName" replaces that value.
			for (ElasticsearchConfigure.LogstashConfigVarible logstashConfigVarible : logstashConfigVaribles) {
				vars.put(logstashConfigVarible.getName(), logstashConfigVarible.getValue());
			}
		}
		return vars;
	}

	private static List<String> dateColumnsToLowerCase(List<String> inputDateColumns) {
		// A null or empty input uses the default list of create_time_ and update_time_; each entry
		// is lowercased into a new list, so the default list itself is only read.
		List<String> dateColumns = (inputDateColumns == null || inputDateColumns.size() == 0) ? Constants.createDefaultDateColumns() : inputDateColumns;
		List<String> resultDateColumns = new ArrayList<String>();
		for (String dateColumn : dateColumns) {
			resultDateColumns.add(dateColumn.toLowerCase());
		}
		return resultDateColumns;
	}

	/**
	 * Template location, Freemarker variable names and fallback values used by createVars and
	 * readFtlContent.
	 */
	public static class Constants {
		public static final String TEMPLATE_DIR = "template" + File.separator + "logstash" + File.separator + "jdbc";
		public static final String TEMPLATE_NAME = "output.to.elasticsearch.ftl";
		public static final String JDBC_DRIVER_CLASS_PROPERTY_NAME = "jdbcDriverClass";
		public static final String JDBC_DRIVER_CLASS_DEFAULT_VALUE = "com.mysql.jdbc.Driver";
		public static final String JDBC_CONNECTION_STRING_PROPERTY_NAME = "jdbcConnectionString";
		public static final String JDBC_CONNECTION_STRING_DEFAULT_VALUE = "jdbc:mysql://127.0.0.1:3306/ibps?useUnicode=true&characterEncoding=utf-8&autoReconnect=true";
		public static final String JDBC_USER_PROPERTY_NAME = "jdbcUser";
		public static final String JDBC_USER_DEFAULT_VALUE = "root";
		public static final String JDBC_PASSWORD_PROPERTY_NAME = "jdbcPassword";
		public static final String JDBC_PASSWORD_DEFAULT_VALUE = "root";
		public static final String DB_TYPE_PROPERTY_NAME = "dbType";
		public static final String TABLE_NAME_PROPERTY_NAME = "tableName";
		public static final String PRIMARY_KEY_FIELD_NAME_PROPERTY_NAME = "primaryKeyFieldName";
		public static final String DATE_COLUMNS_PROPERTY_NAME = "dateColumns";
		public static final String ELASTICSEARCH_HOST_PORTS_PROPERTY_NAME = "elasticsearchHostPorts";
		/**
		 * createDefaultDateColumns returns this same list instance, not a copy.
		 */
		public static final List<String> DATE_COLUMNS_DEFAULT = new ArrayList<String>();
		
		// 如果用户不指定，则默认为下面2种字段，用以在logstash和es中做数据同步
		static {
			DATE_COLUMNS_DEFAULT.add("create_time_");
			DATE_COLUMNS_DEFAULT.add("update_time_");
		}

		public static List<String> createDefaultDateColumns() {
			return DATE_COLUMNS_DEFAULT;
		}

	}
}
