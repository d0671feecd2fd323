/*
 * Pairs each numeric status code with its message text: codes 6100001 to 6100005 cover
 * Elasticsearch operations and 6100101 to 6100103 cover request mapping files. Texts containing %s
 * hold a placeholder for one argument, such as a class name or a mapping id.
 */
package com.lc.ibps.api.base.constants;

/**
 * 状态码及提示信息
 */
public enum StateEnum {
	ERROR_SYSTEM_UNSUPPORTED_ELASTICSEARCH(6100001, "Elasticsearch 模式不支持该操作"),
	ERROR_SYSTEM_NOTFOUND_ELASTICSEARCHRESTTEMPLATE(6100002, "未找到 ElasticsearchRestTemplate，请确认已开启 Elasticsearch"),
	ERROR_SYSTEM_HASNT_ANNOTATION_OF_DOCUMENT(6100003, "类[%s]没有 @Document 注解"),
	ERROR_SYSTEM_SEARCHRESPONSE_NULL(6100004, "Elasticsearch 查询结果为空"),
	ERROR_SYSTEM_ELASTICSEARCH_NOT_OPEN(6100005, "未开启 Elasticsearch"),
	ERROR_REQUEST_MAPPING_NOT_EXIST(6100101, "请求映射文件不存在"),
	ERROR_REQUEST_MAPPING_CONTENT(6100102, "请求映射文件内容为空"),
	ERROR_REQUEST_MAPPING_FILE_MAPPINGID_SETTING(6100103, "请求映射文件中未配置映射[%s]");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
