/*
 * Holds paging details for a result: page number, page size and total count.
 */
package com.lc.ibps.base.framework.page;

/**
 * 分页结果信息
 */
public class PageResult {
	private int page;
	private int limit;
	private int totalCount;

	public void setPage(int page) {
		this.page = page;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
