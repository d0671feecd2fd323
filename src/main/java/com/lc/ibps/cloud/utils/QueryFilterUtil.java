/*
 * Converts an APIRequest into a QueryFilter, adding the conditions to the root AND group.
 */
package com.lc.ibps.cloud.utils;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.cloud.entity.APIRequest;

/**
 * 请求转为查询条件
 */
public class QueryFilterUtil {

	/**
	 * 请求未带分页时沿用 QueryFilter 的默认分页
	 */
	public static QueryFilter getQueryFilter(APIRequest request) {
		QueryFilter queryFilter = new QueryFilter();
		if (request.getPage() != null) {
			queryFilter.setPage(request.getPage());
		}
		// Conditions become direct clauses of the root, so all of them are joined with AND.
		queryFilter.getFieldLogic().getWhereClauses().addAll(request.getConditions());
		// The request's lists are assigned by reference, not copied, so later changes to either
		// object show in both.
		queryFilter.setFieldSortList(request.getSorts());
		queryFilter.setFieldFetchList(request.getFetchFields());
		queryFilter.setFieldGroupList(request.getGroupFields());
		return queryFilter;
	}
}
