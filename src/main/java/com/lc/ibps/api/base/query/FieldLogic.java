/*
 * Defines a condition group whose clauses all combine under a single relation.
 */
package com.lc.ibps.api.base.query;

import java.util.List;

/**
 * 条件组：查询字段与子条件组，以同一关系连接
 */
public interface FieldLogic {

	List<Object> getWhereClauses();

	FieldRelation getFieldRelation();
}
