/*
 * Names one field and the direction to sort it by. The private no-arg constructor and field-level
 * JSON visibility let Jackson build it from request JSON.
 */
package com.lc.ibps.api.base.query;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * 排序字段
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class FieldSort {

	public enum Direction {
		ASC, DESC
	}

	private String field;
	private Direction direction;

	private FieldSort() {
	}

	public FieldSort(String field, Direction direction) {
		this.field = field;
		this.direction = direction;
	}

	public String getField() {
		return field;
	}

	public Direction getDirection() {
		return direction;
	}
}
