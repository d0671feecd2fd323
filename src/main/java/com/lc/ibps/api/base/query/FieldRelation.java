/*
 * Relations that join the clauses of a condition group: AND, OR, NOT.
 */
package com.lc.ibps.api.base.query;

/**
 * 条件之间的关系
 */
public enum FieldRelation {
	AND, OR, NOT
}
