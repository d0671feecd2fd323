package com.lc.ibps.elasticsearch.model;

import com.lc.ibps.base.framework.page.PageResult;

import org.elasticsearch.action.search.SearchRequest;

/**
 * 封装的查询条件和分页信息
 */
public class IbpsSearchRequest {
	private SearchRequest request;
	private PageResult PageResult;

	public IbpsSearchRequest() {
	}

	public IbpsSearchRequest(SearchRequest request, PageResult PageResult) {
		this.request = request;
		this.PageResult = PageResult;
	}

	public SearchRequest getRequest() {
		return request;
	}

	public void setRequest(SearchRequest request) {
		this.request = request;
	}

	public PageResult getPageResult() {
		return PageResult;
	}

	public void setPageResult(PageResult PageResult) {
		this.PageResult = PageResult;
	}
}
