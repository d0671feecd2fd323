/*
 * Checks the Logstash pipeline text built for the mysql type. When driver, URL, user, password and
 * timestamp columns are null, they fall back to defaults and to the running node's host; when
 * values are given, they replace the defaults.
 */
package com.lc.ibps.elasticsearch.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.elasticsearch.example.ExampleApplication;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class LogstashConfigUtilTest {

	@Test
	void createsTheMysqlConfigFromSettingsAndDefaults() throws Exception {
		String hosts = ExampleApplication.start().getEnvironment().getProperty("com.lc.db.elasticsearch.hosts");
		// The table name IBPS_SAMPLE is lower-cased, ID_ becomes document_id %{id_}, and the null
		// column list defaults to create_time_ OR update_time_ compared with :sql_last_value.
		String defaults = LogstashConfigUtil.createConfig("mysql", null, null, null, null, "IBPS_SAMPLE", "ID_", null);
		for (String part : new String[] {
				"jdbc_driver_library => \"/usr/share/java/mysql-connector-java.jar\"",
				"jdbc_driver_class => \"com.mysql.jdbc.Driver\"",
				"jdbc_connection_string => \"jdbc:mysql://127.0.0.1:3306/ibps?useUnicode=true&characterEncoding=utf-8&autoReconnect=true\"",
				"jdbc_user => \"root\"",
				"jdbc_password => \"root\"",
				"SELECT * FROM ibps_sample WHERE create_time_ > :sql_last_value OR update_time_ > :sql_last_value\"",
				"hosts => [\"" + hosts.replace("http://", "") + "\"]",
				"index => \"ibps_sample\"",
				"document_id => \"%{id_}\"" }) {
			assertTrue(defaults.contains(part), part + " not in " + defaults);
		}
		String given = LogstashConfigUtil.createConfig("mysql", "org.mariadb.jdbc.Driver", "jdbc:mariadb://db:3306/ibps", "ibps", "secret",
				"t", "id_", Arrays.asList("MODIFIED_"));
		assertTrue(given.contains("jdbc_driver_class => \"org.mariadb.jdbc.Driver\""), given);
		assertTrue(given.contains("SELECT * FROM t WHERE modified_ > :sql_last_value\""), given);
	}
}
