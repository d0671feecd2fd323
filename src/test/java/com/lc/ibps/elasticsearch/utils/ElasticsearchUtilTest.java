/*
 * Integration tests of the low-level helpers against the node ExampleApplication starts: index
 * creation from a PO's result map, bulk write and delete, map-returning searches with and without
 * paging or grouping, and an OR group beside plain AND conditions. Each test either writes to an
 * index of its own or only reads the three sample rows. get refreshes every index before it reads,
 * so the writes just made are visible.
 */
package com.lc.ibps.elasticsearch.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.time.DateFormatUtil;
import com.lc.ibps.base.db.model.DefaultFieldLogic;
import com.lc.ibps.base.db.model.DefaultQueryField;
import com.lc.ibps.base.framework.IBase;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.elasticsearch.example.ExampleApplication;
import com.lc.ibps.elasticsearch.example.SamplePo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.Request;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ElasticsearchUtilTest {

	private static Map<String, String> setting;

	@BeforeAll
	static void start() throws Exception {
		ExampleApplication.start();
		setting = ElasticsearchMappingUtil.createFieldAttributeSetting(SamplePo.class);
	}

	@Test
	void createsAnOtherIndexWithEveryColumnMappedAndNoMockRow() throws Exception {
		// A separate index name, so creating it does not touch the sample index.
		IBase<String, SamplePo> base = () -> "ibps_sample_other";
		ElasticsearchUtil.createIndex(base, SamplePo.class, "id", setting);
		String mapping = get("/ibps_sample_other/_mapping");
		for (String column : setting.keySet()) {
			// Every column gets a typed property in the mapping, and a count of 0 shows that no
			// row was left behind.
			assertTrue(mapping.contains("\"" + column + "\":{\"type\""), column + " not in " + mapping);
		}
		assertTrue(get("/ibps_sample_other/_count").startsWith("{\"count\":0,"));
	}

	@Test
	void writesManyAndDeletesOne() throws Exception {
		List<String> ids = ElasticsearchUtil.writeDatasToElasticsearch("ibps_write", "ibps_write", "id", Arrays.asList(
				new SamplePo("w1", "a", 1, DateFormatUtil.parse("2026-01-02 03:04:05", "yyyy-MM-dd HH:mm:ss")), new SamplePo("w2", "b", 2, null), new SamplePo("w3", "c", 3, null)), setting);
		// The ids come back in the order the rows were given.
		assertEquals(Arrays.asList("w1", "w2", "w3"), ids);
		ElasticsearchUtil.deleteFromElasticsearch("ibps_write", "ibps_write", "w2");
		String all = get("/ibps_write/_search");
		assertTrue(all.contains("\"total\":2,"), all);
		assertFalse(all.contains("\"_id\":\"w2\""), all);
		Map<String, Object> expected = new HashMap<>();
		expected.put("id_", "w1");
		expected.put("name_", "a");
		expected.put("sn_", 1);
		// The date is stored as text in the yyyy-MM-dd HH:mm:ss pattern, and the keys are column
		// names, not property names.
		expected.put("create_time_", "2026-01-02 03:04:05");
		assertEquals(expected, JacksonUtil.toMap(get("/ibps_write/ibps_write/w1/_source")));
	}

	@Test
	void searchesPagedGroupedAndUnpaged() {
		QueryFilter filter = new QueryFilter();
		filter.setPage(new Page(1, 2));
		// A page of size 2 holds two rows, while the total still counts all three.
		List<Map<String, Object>> paged = search(filter);
		assertEquals(2, paged.size());
		assertEquals(3, ((PageList<Map<String, Object>>) paged).getPageResult().getTotalCount());

		filter.getFieldGroupList().add("name_");
		filter.setPage(new Page(1, 10));
		// With a group field, each result is one bucket keyed by that field, so the three distinct
		// names give three buckets.
		assertEquals(new HashSet<>(Arrays.asList("张三", "李四", "王五")),
				search(filter).stream().map(bucket -> bucket.get("name_")).collect(Collectors.toSet()));

		List<Map<String, Object>> unpaged = ElasticsearchUtil.searchForMaps(new SearchRequest(ExampleApplication.INDEX));
		assertEquals(3, unpaged.size());
		// A request without paging returns a plain list rather than a PageList.
		assertFalse(unpaged instanceof PageList);

		filter.setPage(null);
		// Grouping with no page still returns every bucket, again as a plain list.
		List<Map<String, Object>> groupedUnpaged = search(filter);
		assertEquals(3, groupedUnpaged.size());
		assertFalse(groupedUnpaged instanceof PageList);
	}

	@Test
	void searchesOrGroupsBesideAndConditions() {
		// SN_ < 3 AND (NAME_ = 王五 OR SN_ != 2)：只有张三
		QueryFilter filter = new QueryFilter();
		filter.getFieldLogic().getWhereClauses().add(new DefaultQueryField("SN_", QueryOP.LESS, 3));
		DefaultFieldLogic or = new DefaultFieldLogic(FieldRelation.OR);
		or.getWhereClauses().add(new DefaultQueryField("NAME_", QueryOP.EQUAL, "王五"));
		or.getWhereClauses().add(new DefaultQueryField("SN_", QueryOP.NOT_EQUAL, 2));
		filter.addGroup(or);
		// Trace: SN_ < 3 keeps sn 1 and 2; the OR group passes sn 3 by name and sn 1 by SN_ != 2;
		// only the sn 1 row is in both.
		assertEquals(Arrays.asList("张三"), search(filter).stream().map(row -> row.get("name_")).collect(Collectors.toList()));
	}

	private static List<Map<String, Object>> search(QueryFilter filter) {
		// The type map from the result map decides which fields use .keyword.
		return ElasticsearchUtil.searchForMaps(ElasticsearchQueryUtil.transfer(new String[] { ExampleApplication.INDEX }, null, filter,
				ElasticsearchMappingUtil.createFieldTypeSetting(SamplePo.class), true));
	}

	private static String get(String path) throws Exception {
		// Refreshing every index first makes documents written just before visible to the GET.
		ElasticsearchUtil.client().getLowLevelClient().performRequest(new Request("POST", "/_refresh"));
		return EntityUtils.toString(ElasticsearchUtil.client().getLowLevelClient().performRequest(new Request("GET", path)).getEntity());
	}
}
