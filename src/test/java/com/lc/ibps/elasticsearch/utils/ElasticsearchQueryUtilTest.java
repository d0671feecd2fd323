/*
 * Unit tests that turn one QueryFilter into a search request and check fragments of its JSON, with
 * and without .keyword subfields; no node is started. The filter covers every QueryOP, nested OR
 * and NOT groups, sorting, field fetching and grouping. transfer strips the default boost and
 * adjust_pure_negative entries so the expected strings stay short.
 */
package com.lc.ibps.elasticsearch.utils;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.FieldLogic;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.db.model.DefaultFieldLogic;
import com.lc.ibps.base.db.model.DefaultQueryField;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ElasticsearchQueryUtilTest {

	@Test
	void transferWithKeyword() {
		// Page(3, 20) gives from = (3 - 1) * 20 = 40. NAME_ becomes name_.keyword, while sn_ stays
		// bare because the type map marks it int. The range flags show LESS as exclusive and
		// LESS_EQUAL as inclusive. The negated operators and the NOT group fall under must_not,
		// and the OR group becomes should. Grouping builds a composite aggregation named
		// data_buckets, sized to the page size and with missing_bucket on.
		String json = transfer(fullFilter(), true);
		for (String part : new String[] {
				"\"from\":40,\"size\":20",
				"\"sort\":[{\"name_.keyword\":{\"order\":\"desc\"}},{\"sn_\":{\"order\":\"asc\"}}]",
				"\"term\":{\"f_equal.keyword\":{\"value\":\"v\"}}",
				"\"range\":{\"f_less\":{\"from\":null,\"to\":\"v\",\"include_lower\":true,\"include_upper\":false}}",
				"\"range\":{\"f_less_equal\":{\"from\":null,\"to\":\"v\",\"include_lower\":true,\"include_upper\":true}}",
				"\"range\":{\"f_great\":{\"from\":\"v\",\"to\":null,\"include_lower\":false,\"include_upper\":true}}",
				"\"range\":{\"f_great_equal\":{\"from\":\"v\",\"to\":null,\"include_lower\":true,\"include_upper\":true}}",
				"\"wildcard\":{\"f_like\":{\"wildcard\":\"*v*\"}}",
				"\"wildcard\":{\"f_left_like\":{\"wildcard\":\"*v\"}}",
				"\"wildcard\":{\"f_right_like\":{\"wildcard\":\"v*\"}}",
				"\"terms\":{\"f_in.keyword\":[\"1\",\"2\"]}",
				"\"exists\":{\"field\":\"f_notnull\"}",
				"\"term\":{\"f_is_empty.keyword\":{\"value\":\"\"}}",
				"\"range\":{\"f_between\":{\"from\":\"1\",\"to\":\"2\",\"include_lower\":true,\"include_upper\":true}}",
				"\"must_not\":[{\"term\":{\"f_not_equal.keyword\":{\"value\":\"v\"}}},{\"wildcard\":{\"f_notlike\":{\"wildcard\":\"*v*\"}}}",
				"{\"terms\":{\"f_notin.keyword\":[\"1\",\"2\"]}},{\"exists\":{\"field\":\"f_is_null\"}},{\"term\":{\"f_notempty.keyword\":{\"value\":\"\"}}},"
						+ "{\"bool\":{\"must\":[{\"bool\":{\"must\":[{\"term\":{\"c_.keyword\":{\"value\":\"z\"}}}]}}]}}]",
				"{\"bool\":{\"should\":[{\"bool\":{\"must\":[{\"term\":{\"a_.keyword\":{\"value\":\"x\"}}}]}},{\"bool\":{\"must\":[{\"term\":{\"b_.keyword\":{\"value\":\"y\"}}}]}}]}}",
				"\"_source\":{\"includes\":[\"name_\"],\"excludes\":[]}",
				"\"data_buckets\":{\"composite\":{\"size\":20,\"sources\":[{\"name_\":{\"terms\":{\"field\":\"name_.keyword\",\"missing_bucket\":true,\"order\":\"asc\"}}},{\"sn_\":{\"terms\":{\"field\":\"sn_\",\"missing_bucket\":true,\"order\":\"asc\"}}}]}}" }) {
			// Only containment is checked, so the order of unrelated clauses does not matter.
			assertTrue(json.contains(part), part + " not in " + json);
		}
	}

	@Test
	void transferWithoutKeyword() {
		String json = transfer(fullFilter(), false);
		for (String part : new String[] {
				"\"sort\":[{\"name_\":{\"order\":\"desc\"}}",
				"\"term\":{\"f_equal\":{\"value\":\"v\"}}",
				"\"terms\":{\"f_in\":[\"1\",\"2\"]}",
				"\"terms\":{\"f_notin\":[\"1\",\"2\"]}",
				"\"term\":{\"a_\":{\"value\":\"x\"}}",
				"{\"name_\":{\"terms\":{\"field\":\"name_\"" }) {
			assertTrue(json.contains(part), part + " not in " + json);
		}
		// With isNeedKeyword false, no field anywhere gets a .keyword suffix, including term,
		// terms, sort and aggregation fields.
		assertTrue(!json.contains(".keyword"), json);
	}

	@Test
	void betweenNeedsList() {
		QueryFilter filter = new QueryFilter();
		filter.getFieldLogic().getWhereClauses().add(new DefaultQueryField("f", QueryOP.BETWEEN, "1"));
		// BETWEEN needs a list holding both bounds; a single value is refused with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> transfer(filter, true));
	}

	private static QueryFilter fullFilter() {
		QueryFilter filter = new QueryFilter();
		filter.setPage(new Page(3, 20));
		filter.getFieldSortList().add(new FieldSort("NAME_", FieldSort.Direction.DESC));
		filter.getFieldSortList().add(new FieldSort("sn_", FieldSort.Direction.ASC));
		// Each operator gets its own field, named F_ plus the operator, so its clause can be found
		// in the JSON, for example f_left_like.
		for (QueryOP op : QueryOP.values()) {
			// These three operators take a list value; all others take the scalar "v".
			boolean list = op == QueryOP.IN || op == QueryOP.NOTIN || op == QueryOP.BETWEEN;
			filter.getFieldLogic().getWhereClauses().add(new DefaultQueryField("F_" + op.name(), op, list ? Arrays.asList("1", "2") : "v"));
		}
		DefaultFieldLogic or = new DefaultFieldLogic(FieldRelation.OR);
		or.getWhereClauses().add(group("a_", "x"));
		or.getWhereClauses().add(group("b_", "y"));
		filter.addGroup(or);
		DefaultFieldLogic not = new DefaultFieldLogic(FieldRelation.NOT);
		not.getWhereClauses().add(group("c_", "z"));
		filter.addGroup(not);
		filter.getFieldFetchList().add("name_");
		filter.getFieldGroupList().addAll(Arrays.asList("NAME_", "sn_"));
		return filter;
	}

	private static FieldLogic group(String field, String value) {
		DefaultFieldLogic group = new DefaultFieldLogic(FieldRelation.AND);
		group.getWhereClauses().add(new DefaultQueryField(field, QueryOP.EQUAL, value));
		return group;
	}

	private static String transfer(QueryFilter filter, boolean isNeedKeyword) {
		// Only sn_ is typed, so every other field is treated as text that takes .keyword when it
		// is asked for.
		return ElasticsearchQueryUtil.transfer(new String[] { "IDX" }, new String[] { "T" }, filter,
				Collections.singletonMap("sn_", "int"), isNeedKeyword).getRequest().source().toString()
				.replace(",\"boost\":1.0", "").replace(",\"adjust_pure_negative\":true", "");
	}
}
