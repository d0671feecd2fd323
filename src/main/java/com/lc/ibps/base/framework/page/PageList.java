/*
 * An ArrayList that also carries paging metadata, so a search can return rows and the total
 * together and callers cast to read getPageResult.
 */
package com.lc.ibps.base.framework.page;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 带分页结果的列表
 */
public class PageList<E> extends ArrayList<E> {
	private static final long serialVersionUID = 1L;

	private PageResult pageResult;

	/**
	 * Copies the given elements; pageResult stays null until setPageResult is called.
	 */
	public PageList(Collection<? extends E> c) {
		super(c);
	}

	/**
	 * Starts with no elements, so rows must be added after construction.
	 */
	public PageList(PageResult pageResult) {
		this.pageResult = pageResult;
	}

	public PageResult getPageResult() {
		return pageResult;
	}

	public void setPageResult(PageResult pageResult) {
		this.pageResult = pageResult;
	}
}
