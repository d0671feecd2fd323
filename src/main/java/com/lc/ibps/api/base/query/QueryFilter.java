/*
 * Collects what a search needs: paging, sort order, a root AND condition group, fields to return
 * and fields to group by. The root group is fixed when the filter is created and can only be
 * extended, through addGroup or by adding to its clause list. The other parts are replaced through
 * their setters.
 */
package com.lc.ibps.api.base.query;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.db.model.DefaultFieldLogic;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询条件：分页、排序、条件组、返回字段、分组字段
 */
public class QueryFilter {

	/**
	 * 未指定分页时取 Elasticsearch 默认的最大结果窗口
	 */
	private Page page = new Page(1, 10000);
	/**
	 * Lists start empty, not null, so a filter with nothing set still yields empty sorts, fetch
	 * and group fields.
	 */
	private List<FieldSort> fieldSortList = new ArrayList<>();
	/**
	 * Final, so every caller adds into the same root group, whose clauses are joined with AND.
	 */
	private final FieldLogic fieldLogic = new DefaultFieldLogic(FieldRelation.AND);
	private List<String> fieldFetchList = new ArrayList<>();
	private List<String> fieldGroupList = new ArrayList<>();

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public List<FieldSort> getFieldSortList() {
		return fieldSortList;
	}

	public void setFieldSortList(List<FieldSort> fieldSortList) {
		this.fieldSortList = fieldSortList;
	}

	public FieldLogic getFieldLogic() {
		return fieldLogic;
	}

	/**
	 * 加入一个子条件组
	 */
	public void addGroup(FieldLogic group) {
		// The nested group becomes a single clause of the root, so its own relation applies inside
		// it and AND applies between it and the other root clauses.
		fieldLogic.getWhereClauses().add(group);
	}

	public List<String> getFieldFetchList() {
		return fieldFetchList;
	}

	public void setFieldFetchList(List<String> fieldFetchList) {
		this.fieldFetchList = fieldFetchList;
	}

	public String[] toFieldFetchArray() {
		// A zero-length array lets toArray size the result itself, and an empty fetch list gives
		// an empty array.
		return fieldFetchList.toArray(new String[0]);
	}

	public List<String> getFieldGroupList() {
		return fieldGroupList;
	}

	public void setFieldGroupList(List<String> fieldGroupList) {
		this.fieldGroupList = fieldGroupList;
	}
}
