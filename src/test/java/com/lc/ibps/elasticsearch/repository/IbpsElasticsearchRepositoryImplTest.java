/*
 * Integration tests of the repository bean against the live node: column settings read from the
 * result map, paged and full searches, lookup by ids, merging a QueryFilter with a stored default
 * request, and the error codes for unsupported calls and bad mapping files. @BeforeAll loads five
 * rows into an index of their own, four through ElasticsearchUtil and one by a raw PUT, then
 * refreshes. No test writes, so the tests do not depend on each other's order.
 */
package com.lc.ibps.elasticsearch.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.time.DateFormatUtil;
import com.lc.ibps.base.db.model.DefaultQueryField;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.repository.IbpsElasticsearchRepository;
import com.lc.ibps.elasticsearch.example.ExampleApplication;
import com.lc.ibps.elasticsearch.example.SamplePo;
import com.lc.ibps.elasticsearch.utils.ElasticsearchMappingUtil;
import com.lc.ibps.elasticsearch.utils.ElasticsearchUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class IbpsElasticsearchRepositoryImplTest {

	private static final String INDEX = "ibps_repository";
	private static IbpsElasticsearchRepository repository;
	private static Map<String, String> setting;
	/**
	 * The expected rows; the tests compare their toString output with the results.
	 */
	private static SamplePo r1, r2, r3, r4, r5;

	@BeforeAll
	static void start() throws Exception {
		repository = ExampleApplication.start().getBean(IbpsElasticsearchRepository.class);
		setting = repository.createFieldAttributeSetting(SamplePo.class);
		r1 = new SamplePo("r1", "甲", 1, date("2026-01-01 00:00:01"));
		r2 = new SamplePo("r2", "乙", 1, date("2026-01-01 00:00:02"));
		r3 = new SamplePo("r3", "丙", 2, date("2026-01-01 00:00:03"));
		r4 = new SamplePo("r4", "丁", 3, date("2026-01-01 00:00:04"));
		// Parsed with the ISO pattern so that its toString equals the value the repository reads
		// back from the raw document.
		r5 = new SamplePo("r5", "戊", 0, DateFormatUtil.parse("2026-01-01T00:00:05.000Z", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
		// These four go through the column setting, so their stored keys are id_, name_, sn_ and
		// create_time_.
		ElasticsearchUtil.writeDatasToElasticsearch(INDEX, INDEX, "id", Arrays.asList(r1, r2, r3, r4), setting);
		// Logstash 写入的日期为 ISO 格式
		RestClient client = ElasticsearchUtil.client().getLowLevelClient();
		// The PUT path is index/type/id, so this document's id is r5, and its body already uses
		// the column names.
		Request request = new Request("PUT", "/" + INDEX + "/" + INDEX + "/r5");
		request.setEntity(new NStringEntity("{\"id_\":\"r5\",\"name_\":\"戊\",\"sn_\":0,\"create_time_\":\"2026-01-01T00:00:05.000Z\"}", ContentType.APPLICATION_JSON));
		client.performRequest(request);
		// Refresh so that all five documents are visible to the searches that follow.
		client.performRequest(new Request("POST", "/" + INDEX + "/_refresh"));
	}

	@Test
	void readsFieldMappingsFromTheResultMap() {
		Map<String, String> attributes = new HashMap<>();
		attributes.put("id_", "id");
		attributes.put("name_", "name");
		attributes.put("sn_", "sn");
		attributes.put("create_time_", "createTime");
		assertEquals(attributes, setting);
		// Only the id column appears in the id setting.
		assertEquals(Collections.singletonMap("id_", "id"), repository.createIdFieldAttributeSetting(SamplePo.class));
		Map<String, String> types = new HashMap<>();
		types.put("id_", "varchar");
		types.put("name_", "varchar");
		types.put("sn_", "int");
		types.put("create_time_", "datetime");
		// Column types come from the result map and are used later to decide which fields get
		// .keyword.
		assertEquals(types, ElasticsearchMappingUtil.createFieldTypeSetting(SamplePo.class));
	}

	@Test
	void findsPagedThenAllAsPos() {
		// Page 2 of size 2 skips two rows of findAll's order (r5, r1) and returns r2 and r3.
		List<SamplePo> paged = repository.findPaged(INDEX, INDEX, new Page(2, 2), SamplePo.class, setting, "default", true);
		assertEquals(strings(r2, r3), paged.toString());
		// The total counts every matching hit, 5, not just the two rows on this page.
		assertEquals(5, ((PageList<SamplePo>) paged).getPageResult().getTotalCount());
		assertEquals(strings(r5, r1, r2, r3, r4), repository.findAll(INDEX, INDEX, SamplePo.class, setting, "default", true).toString());
	}

	@Test
	void findsByIds() {
		// The ids are asked for as r3, r1 but come back as r1, r3, so the request order is not
		// kept.
		assertEquals(strings(r1, r3), repository.findByIds(INDEX, INDEX, Arrays.asList("r3", "r1"), SamplePo.class, setting, "default", true).toString());
	}

	@Test
	void queryMergesTheDefaultRequest() {
		QueryFilter filter = new QueryFilter();
		// Upper-case column names still match the lower-case fields; SN_ > 0 removes r5, whose sn
		// is 0.
		filter.getFieldLogic().getWhereClauses().add(new DefaultQueryField("SN_", QueryOP.GREAT, 0));
		filter.getFieldSortList().add(new FieldSort("SN_", FieldSort.Direction.DESC));
		filter.getFieldSortList().add(new FieldSort("ID_", FieldSort.Direction.DESC));
		// 排序合并为 SN_ DESC, NAME_ DESC, ID_ DESC；默认请求排除 SN_ >= 3，只取 id_、name_、sn_
		List<SamplePo> found = repository.query(INDEX, INDEX, filter, SamplePo.class, setting, "sorted", true);
		// Trace: r5 fails SN_ > 0, and the default request drops r4 (sn 3). r3 (sn 2) comes first;
		// r1 and r2 tie on sn 1 and NAME_ DESC puts r1 first. createTime is null because it is not
		// fetched.
		assertEquals(strings(new SamplePo("r3", "丙", 2, null), new SamplePo("r1", "甲", 1, null), new SamplePo("r2", "乙", 1, null)), found.toString());
	}

	@Test
	void refusesUnsupportedCallsAndBadMappingFiles() {
		// findByKey is refused with a code and no search is run.
		assertRefused(StateEnum.ERROR_SYSTEM_UNSUPPORTED_ELASTICSEARCH,
				() -> repository.findByKey(INDEX, INDEX, "r1", SamplePo.class, setting, "findByName", true));
		// The three mapping errors are a class without a mapping file, a file whose content is
		// rejected, and an unknown mapping id "none"; each has its own StateEnum code.
		assertRefused(StateEnum.ERROR_REQUEST_MAPPING_NOT_EXIST, () -> ElasticsearchMappingUtil.createQueryFilterForElasticsearch(NoMapping.class, "default"));
		assertRefused(StateEnum.ERROR_REQUEST_MAPPING_CONTENT, () -> ElasticsearchMappingUtil.createQueryFilterForElasticsearch(EmptyMapping.class, "default"));
		assertRefused(StateEnum.ERROR_REQUEST_MAPPING_FILE_MAPPINGID_SETTING, () -> ElasticsearchMappingUtil.createQueryFilterForElasticsearch(SamplePo.class, "none"));
	}

	private static void assertRefused(StateEnum state, Executable executable) {
		// Compares the codes only, so a change of message text does not fail the test.
		assertEquals(state.getCode(), assertThrows(BaseException.class, executable).getCode());
	}

	private static String strings(Object... pos) {
		return Arrays.toString(pos);
	}

	private static Date date(String text) throws Exception {
		return DateFormatUtil.parse(text, "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Empty PO classes whose only role is to be looked up by class when a mapping file is
	 * resolved.
	 */
	static class NoMapping implements PO<String> {
		private static final long serialVersionUID = 1L;
	}

	static class EmptyMapping implements PO<String> {
		private static final long serialVersionUID = 1L;
	}
}
