/*
 * One condition made of a field name, a comparison operator and the value to compare with. Field
 * visibility lets JSON fill all three.
 */
package com.lc.ibps.base.db.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.lc.ibps.api.base.query.QueryOP;

/**
 * 查询字段：字段、操作符、值
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DefaultQueryField {
	private String field;
	private QueryOP compare;
	/**
	 * Typed as Object so that JSON can supply strings, numbers, lists or null as the value.
	 */
	private Object value;

	private DefaultQueryField() {
	}

	public DefaultQueryField(String field, QueryOP compare, Object value) {
		this.field = field;
		this.compare = compare;
		this.value = value;
	}

	public String getField() {
		return field;
	}

	public QueryOP getCompare() {
		return compare;
	}

	public Object getRealValue() {
		return value;
	}
}
