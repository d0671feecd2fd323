/*
 * Default condition group: a mutable clause list plus a relation fixed at construction.
 */
package com.lc.ibps.base.db.model;

import com.lc.ibps.api.base.query.FieldLogic;
import com.lc.ibps.api.base.query.FieldRelation;

import java.util.ArrayList;
import java.util.List;

/**
 * 条件组，子句为 DefaultQueryField 或 DefaultFieldLogic
 */
public class DefaultFieldLogic implements FieldLogic {
	/**
	 * The live list is handed out by getWhereClauses, so callers add clauses to it directly.
	 * Because it holds Objects, any clause type is accepted.
	 */
	private final List<Object> whereClauses = new ArrayList<>();
	private final FieldRelation fieldRelation;

	public DefaultFieldLogic(FieldRelation fieldRelation) {
		this.fieldRelation = fieldRelation;
	}

	@Override
	public List<Object> getWhereClauses() {
		return whereClauses;
	}

	@Override
	public FieldRelation getFieldRelation() {
		return fieldRelation;
	}
}
