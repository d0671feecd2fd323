# 由 LogstashConfigUtil 生成：按日期字段增量读取 MySQL 表 ${tableName}，写入 Elasticsearch
input {
	jdbc {
		jdbc_driver_library => "${jdbcDriverLibrary!}"
		jdbc_driver_class => "${jdbcDriverClass}"
		jdbc_connection_string => "${jdbcConnectionString}"
		jdbc_user => "${jdbcUser}"
		jdbc_password => "${jdbcPassword}"
		schedule => "* * * * *"
		statement => "SELECT * FROM ${tableName} WHERE <#list dateColumns as dateColumn>${dateColumn} > :sql_last_value<#sep> OR </#list>"
	}
}

output {
	elasticsearch {
		hosts => [<#list elasticsearchHostPorts as hostPort>"${hostPort}"<#sep>, </#list>]
		index => "${tableName}"
		document_type => "${tableName}"
		document_id => "%{${primaryKeyFieldName}}"
	}
}
