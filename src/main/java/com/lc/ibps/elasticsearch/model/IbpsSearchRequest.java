/*
 * Pairs an Elasticsearch SearchRequest with the paging result it belongs to, as
 * ElasticsearchQueryUtil.transfer returns it and ElasticsearchUtil.searchForMaps consumes it.
 */
package com.lc.ibps.elasticsearch.model;

import com.lc.ibps.base.framework.page.PageResult;

import org.elasticsearch.action.search.SearchRequest;

/**
 * 封装的查询条件和分页信息
 */
public class IbpsSearchRequest {
	private SearchRequest request;
	/**
	 * Stays null when built with the no-argument constructor and never set.
	 */
	private PageResult pageResult;

	public IbpsSearchRequest() {
	}

	public IbpsSearchRequest(SearchRequest request, PageResult pageResult) {
		this.request = request;
		this.pageResult = pageResult;
	}

	public SearchRequest getRequest() {
		return request;
	}

	public void setRequest(SearchRequest request) {
		this.request = request;
	}

	public PageResult getPageResult() {
		return pageResult;
	}

	public void setPageResult(PageResult pageResult) {
		this.pageResult = pageResult;
	}
}
