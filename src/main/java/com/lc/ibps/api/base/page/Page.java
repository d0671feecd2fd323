/*
 * Holds a 1-based page number and a page size, and turns them into the zero-based offset of the
 * first row.
 */
package com.lc.ibps.api.base.page;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * 分页，页码从 1 开始
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Page {
	private int pageNo;
	private int pageSize;

	private Page() {
	}

	public Page(int pageNo, int pageSize) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getStartIndex() {
		// Example: page 3 with size 20 starts at (3 - 1) * 20 = 40, and page 1 starts at 0.
		return (pageNo - 1) * pageSize;
	}
}
