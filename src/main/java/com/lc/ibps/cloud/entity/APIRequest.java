/*
 * Carries a query request read from JSON: conditions joined with AND, sort fields, optional
 * paging, fields to return and fields to group by.
 */
package com.lc.ibps.cloud.entity;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.base.db.model.DefaultQueryField;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询请求：条件（以 AND 连接）、排序、分页、返回字段、分组字段
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class APIRequest {
	/**
	 * Lists start empty, so a JSON body that leaves out a list property still yields an empty list
	 * rather than null.
	 */
	private List<DefaultQueryField> conditions = new ArrayList<>();
	private List<FieldSort> sorts = new ArrayList<>();
	/**
	 * Null when the request sends no page. QueryFilterUtil then keeps QueryFilter's default
	 * paging.
	 */
	private Page page;
	private List<String> fetchFields = new ArrayList<>();
	private List<String> groupFields = new ArrayList<>();

	public List<DefaultQueryField> getConditions() {
		return conditions;
	}

	public List<FieldSort> getSorts() {
		return sorts;
	}

	public Page getPage() {
		return page;
	}

	public List<String> getFetchFields() {
		return fetchFields;
	}

	public List<String> getGroupFields() {
		return groupFields;
	}
}
