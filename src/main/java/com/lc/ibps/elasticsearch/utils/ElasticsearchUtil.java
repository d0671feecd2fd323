/*
 * Wraps Elasticsearch access for the application: it looks up the Spring ElasticsearchRestTemplate
 * bean, creates indexes, bulk-writes and deletes documents, runs searches that return lists of
 * maps, and periodically pushes index and cluster settings over HTTP. createIndex builds the index
 * and mapping, then writes one mock document through writeToElasticsearch and deletes it through
 * deleteFromElasticsearch, so the index exists but holds no data. Writes store only the fields
 * named in a field-setting map, each read from the object's JSON. searchForMaps returns either
 * composite bucket keys or hit sources, depending on whether a "data_buckets" aggregation is
 * present, and wraps them in a PageList when a PageResult is supplied.
 */
package com.lc.ibps.elasticsearch.utils;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.Method;

import com.google.common.collect.Lists;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.framework.IBase;
import com.lc.ibps.base.framework.data.logger.utils.ByteBuddyUtil;
import com.lc.ibps.base.framework.data.logger.utils.ReflectionMockUtil;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.cloud.utils.ScheduledUtil;
import com.lc.ibps.elasticsearch.model.IbpsSearchRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.core.ElasticsearchRestTemplate;
import org.springframework.data.elasticsearch.core.query.IndexQuery;
import org.springframework.data.elasticsearch.core.query.IndexQueryBuilder;

public class ElasticsearchUtil {

	private final static Logger LOGGER = LoggerFactory.getLogger(ElasticsearchUtil.class);

	/**
	 * Looks up the bean named "elasticsearchTemplate" on every call; if the lookup yields null, a
	 * BaseException with the not-found state code is thrown instead of returning null.
	 */
	public static ElasticsearchRestTemplate template() {
		ElasticsearchRestTemplate elasticsearchRestTemplate = (ElasticsearchRestTemplate) AppUtil.getBean("elasticsearchTemplate");
		if (elasticsearchRestTemplate == null) {
			throw new BaseException(StateEnum.ERROR_SYSTEM_NOTFOUND_ELASTICSEARCHRESTTEMPLATE.getCode(), StateEnum.ERROR_SYSTEM_NOTFOUND_ELASTICSEARCHRESTTEMPLATE.getText());
		}
		return elasticsearchRestTemplate;
	}

	/**
	 * Client taken from the same template; searchForMaps uses it to send raw SearchRequest
	 * objects.
	 */
	public static RestHighLevelClient client() {
		return template().getClient();
	}

	/**
	 * Shared monitor for createIndex, so that within this JVM the exists check and the creation
	 * steps run for one caller at a time.
	 */
	private static Integer lock = 0;

	/**
	 * 创建索引数据架构
	 * @param base
	 * @param clazz
	 * @param idAttribute
	 * @param fieldAttributeSetting
	 */
	public static void createIndex(IBase<?,?> base, Class<?> clazz, String idAttribute, Map<String, String> fieldAttributeSetting) {
		try {
			// 获取配置的主index
			String primaryIndexName = ElasticsearchUtil.getDocumentIndexValue(clazz);
			// 初始化建立索引
			String index = base.getElasticsearchIndex();
			// 动态创建类
			if (!index.equals(primaryIndexName)) {
				// When the entity's index differs from the @Document indexName, a subclass is
				// generated from clazz and index, so the mapping and mock data below are built for
				// the entity's own index.
				clazz = ByteBuddyUtil.createElasticsearchDynamicSubPoClass(clazz, index);
			}
			// Without this lock, two callers could both see the index as missing and both try to
			// create it.
			synchronized (lock) {
				boolean isIndexExists = template().indexExists(index);
				if (!isIndexExists) {
					// Creates the index from the class definition, then puts its mapping, using
					// the index name as both the index name and the type name.
					template().createIndex(clazz);
					template().putMapping(index, index, clazz);

					// 构造模拟数据
					Object data = ReflectionMockUtil.mock(clazz, idAttribute);

					// 写入模拟数据
					String id = writeToElasticsearch(index, index, idAttribute, data, fieldAttributeSetting);
					// 删除模拟数据（只创建索引而不保存数据）
					deleteFromElasticsearch(index, index, id);
				}
			}
		} catch (Exception e) {
			// Any failure, including a class without @Document, is only logged, so callers carry
			// on as if the index had been created.
			LOGGER.error("初始化索引失败，详细请查看:", e);
		}
	}

	/**
	 * 写入单条数据，返回数据id
	 * @param indexName
	 * @param indexType
	 * @param idAttribute
	 * @param dataObject
	 * @param fieldAttributeSetting
	 *
	 */
	public static String writeToElasticsearch(String indexName, String indexType, String idAttribute, Object dataObject, Map<String, String> fieldAttributeSetting) {
        // fieldAttributeSetting maps each stored field name to a key read from the object's JSON;
        // e.g. {"name":"fullName"} with object JSON {"id":"7","fullName":"A"} stores the source
        // {"name":"A"}.
        Iterator<Entry<String, String>> iterator = fieldAttributeSetting.entrySet().iterator();
		Map<String,Object> dataMap = new HashMap<>();
        String jsonData = JacksonUtil.toJsonString(dataObject);
		while (iterator.hasNext()) {
            Entry<String, String> entry = iterator.next();
            dataMap.put(entry.getKey(), JacksonUtil.get(jsonData, entry.getValue()));
        }
		// The id is read from the full object JSON, not from the projected map, so idAttribute
		// does not have to appear among the field settings.
		String id = JacksonUtil.get(jsonData, idAttribute).toString();
		List<IndexQuery> queries = new ArrayList<IndexQuery>();
		queries.add(new IndexQueryBuilder().withId(id).withIndexName(indexName).withType(indexType).withSource(JacksonUtil.toJsonString(dataMap)).build());
		// Sends a one-element bulk request; the returned id lets createIndex delete its mock
		// document.
		template().bulkIndex(queries);
		return id;
	}

	/**
	 * Batch form of writeToElasticsearch: each object becomes one IndexQuery with the same field
	 * projection, all are sent in a single bulkIndex call, and the ids are returned in input
	 * order. When BeanUtils.isEmpty reports the list as empty, an immutable empty list is returned
	 * and the template is never touched.
	 */
	public static List<String> writeDatasToElasticsearch(String indexName, String indexType, String idAttribute, List<?> dataObjects, Map<String, String> fieldAttributeSetting) {
		if(BeanUtils.isEmpty(dataObjects)) {
			return Collections.emptyList();
		}
		List<IndexQuery> queries = new ArrayList<IndexQuery>();
		List<String> ids = new ArrayList<String>();
		for (Object dataObject : dataObjects) {
			Map<String,Object> dataMap = new HashMap<>();
			String jsonData = JacksonUtil.toJsonString(dataObject);
			String id = JacksonUtil.get(jsonData, idAttribute).toString();
			ids.add(id);
			Iterator<Entry<String, String>> iterator = fieldAttributeSetting.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, String> entry = iterator.next();
				dataMap.put(entry.getKey(), JacksonUtil.get(jsonData, entry.getValue()));
			}
			queries.add(new IndexQueryBuilder().withId(id).withIndexName(indexName).withType(indexType).withSource(JacksonUtil.toJsonString(dataMap)).build());
		}
		template().bulkIndex(queries);
		return ids;
	}

	/**
	 * Deletes one document by id; createIndex uses this to remove its mock document.
	 */
	public static void deleteFromElasticsearch(String indexName, String indexType, String id) {
		template().delete(indexName, indexType, id);
	}

	/**
	 * 依据Class获取到Document中indexName的值
	 *
	 * @param clazz
	 * @return
	 *
	 */
	private static String getDocumentIndexValue(Class<?> clazz) {
		// A null class yields an empty string instead of an exception.
		if (Objects.isNull(clazz)) {
			return "";
		}
		Document document = clazz.getAnnotation(Document.class);
		if (Objects.isNull(document)) {
			// A class without @Document is rejected, and its canonical name is put into the
			// message.
			throw new BaseException(StateEnum.ERROR_SYSTEM_HASNT_ANNOTATION_OF_DOCUMENT.getCode(), String.format(StateEnum.ERROR_SYSTEM_HASNT_ANNOTATION_OF_DOCUMENT.getText(), clazz.getCanonicalName()), clazz.getCanonicalName());
		}
		return document.indexName();
	}

	public static List<Map<String, Object>> searchForMaps(SearchRequest request) {
		// Unpaged form: the request is wrapped with no PageResult, so the plain list is returned.
		return searchForMaps(new IbpsSearchRequest(request, null));
	}

	public static List<Map<String, Object>> searchForMaps(IbpsSearchRequest ibpsSearchRequest) {
		try {
			// A null wrapper or a null request returns null, not an empty list.
			if (ibpsSearchRequest == null || ibpsSearchRequest.getRequest() == null) {
				return null;
			}
			SearchRequest request = ibpsSearchRequest.getRequest();
			PageResult pageResult = ibpsSearchRequest.getPageResult();
			boolean pageable = pageResult == null ? false : true;

			RestHighLevelClient restHighLevelClient = ElasticsearchUtil.client();
			SearchResponse searchResponse = restHighLevelClient.search(request,RequestOptions.DEFAULT);

			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			// A "data_buckets" aggregation marks a composite aggregation query; its bucket keys
			// become the rows and any hits are ignored.
			if (isComposite(searchResponse)) {
				maps = bucketAsMaps(searchResponse);
				if (pageable) {
					// For bucket rows, the PageResult is attached as given; no total count is set
					// on this path.
					PageList<Map<String, Object>> pageMaps = new PageList<Map<String, Object>>(maps);
					pageMaps.setPageResult(pageResult);
					return pageMaps;
				} else {
					return maps;
				}
			} else {
				maps = sourceAsMaps(searchResponse);
				if (!pageable) {
					return maps;
				}
				PageList<Map<String, Object>> pageMaps = new PageList<Map<String, Object>>(maps);
				// The total hit count comes from the response and is narrowed to int for
				// PageResult, while the rows are only the hits returned in this page.
				long total = searchResponse.getHits().getTotalHits();
				pageResult.setTotalCount((int) total);
				pageMaps.setPageResult(pageResult);
				return pageMaps;
			}
		} catch (Exception e) {
			// Any failure from the client call or the conversion is rethrown wrapped in a
			// BaseException.
			throw new BaseException(e);
		}
	}

	/**
	 * Only the aggregation name is checked, not its type; bucketAsMaps later casts it to
	 * ParsedComposite.
	 */
	private static boolean isComposite(SearchResponse searchResponse) {
		Aggregations aggregations = searchResponse.getAggregations();
		if(Objects.isNull(aggregations)) {
			return false;
		}
		Aggregation aggregation = aggregations.get("data_buckets");
		return Objects.nonNull(aggregation);
	}

	public static List<Map<String, Object>> bucketAsMaps(SearchResponse searchResponse) {
		if (searchResponse == null) {
			throw new BaseException(StateEnum.ERROR_SYSTEM_SEARCHRESPONSE_NULL.getCode(), StateEnum.ERROR_SYSTEM_SEARCHRESPONSE_NULL.getText());
		}

		Aggregations aggregations = searchResponse.getAggregations();
		Aggregation aggregation = aggregations.get("data_buckets");
		if (Objects.nonNull(aggregation)) {
			// The query must build "data_buckets" as a composite aggregation, because any other
			// aggregation type fails this cast.
			ParsedComposite composite = (ParsedComposite) aggregation;
			return bucketAsMaps(composite);
		}

		return Lists.newArrayList();
	}

	/**
	 * Each bucket's composite key map becomes one row; e.g. buckets keyed {"dept":"A","status":1}
	 * and {"dept":"B","status":1} give two maps. A null or empty bucket list gives an empty list.
	 */
	public static List<Map<String, Object>> bucketAsMaps(ParsedComposite composite) {
		List<? extends ParsedComposite.ParsedBucket> buckets = composite.getBuckets();
		List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
		if (buckets != null && buckets.size() > 0) {
			for (ParsedComposite.ParsedBucket bucket : buckets) {
				maps.add(bucket.getKey());
			}
			return maps;
		}
		return maps;
	}

	public static List<Map<String, Object>> sourceAsMaps(SearchResponse searchResponse) {
		if (searchResponse == null) {
			// A null response is reported with the search-response-null state code, not returned
			// as empty.
			throw new BaseException(StateEnum.ERROR_SYSTEM_SEARCHRESPONSE_NULL.getCode(), StateEnum.ERROR_SYSTEM_SEARCHRESPONSE_NULL.getText());
		}
		SearchHits searchHits = searchResponse.getHits();
		return sourceAsMaps(searchHits);
	}

	/**
	 * 将searchHits转为数据列表
	 *
	 * @param searchHits
	 * @return
	 *
	 */
	public static List<Map<String, Object>> sourceAsMaps(SearchHits searchHits) {
		List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
		// Tests the total hit count, not the array length; when the total is above zero, every hit
		// in this page has its _source turned into a map.
		if (searchHits != null && searchHits.getTotalHits() > 0) {
			SearchHit[] searchHitArray = searchHits.getHits();

			for (SearchHit searchHit : searchHitArray) {
				Map<String, Object> sourceMap = searchHit.getSourceAsMap();
				maps.add(sourceMap);
			}
			return maps;
		}
		return maps;
	}
	
	/**
	 * 这里用于更新es的一些索引配置
	 * @param env
	 * @param hosts
	 */
	public static void autoSetMaxResultWindow(Environment env, HttpHost[] hosts) {
		// The feature is on unless the enabled property is explicitly false.
		boolean isOpen = EnvUtil.getProperty(env, "com.lc.db.elasticsearch.auto-set.enabled", Boolean.class, true);
		
		if (isOpen) {
			LOGGER.info("Running auto set elasticsearch index settings Scheduled.");
			
			// Interval in minutes, 5 when not configured.
			long period = EnvUtil.getProperty(env, "com.lc.db.elasticsearch.auto-set.interval", Long.class, 5L);
			
			// Each run updates the index settings first and then the cluster settings; each step
			// takes its own unique lock key and catches its own failures.
			Function<Void, Void> execution = new Function<Void, Void>() {
				@Override
				public Void apply(Void t) {
					setMaxResultWindow(env, hosts);
					setMaxBuckets(env, hosts);
					return null;
				}
				
			};
			// Hands execution to ScheduledUtil with the configured period and TimeUnit.MINUTES.
			ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1, "auto-set", 1, period, TimeUnit.MINUTES, execution);
		}
	}

	/**
	 * 设置ES_MAX_RESULT_WINDOW
	 * @param env
	 */
	private static void setMaxResultWindow(Environment env, HttpHost[] hosts) {
		IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;
		try {
			String key = "com.lc.db.elasticsearch.auto-set-max-result-window";
			// The unique validator acts as a lock under this key; validate reports an error while
			// another holder has it, and the finally block releases it whether or not work was
			// done.
			uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator2(key, "set", null, null);
			HandlerValidationErrors errors = uniqueHandlerValidator.validate(new String[] { key });
			// 多节点的情况下，只需要某个节点执行即可
			if (null != errors && errors.hasError()) {
				LOGGER.warn("Validation[auto-set-max-result-window] Handler is running, message => {}", errors.toString());
				return;
			}
			
			// Sent as the body {"index":{"max_result_window":value}}.
			long value = EnvUtil.getProperty(env, "com.lc.db.elasticsearch.auto-set-max-result-window.value", Long.class, 1000000000L);
			
			Map<String, Map<String, Long>> settings = new HashMap<String, Map<String, Long>>();
			Map<String, Long> setting = new HashMap<String, Long>();
			settings.put("index", setting);
			setting.put("max_result_window", value);
			String indexPattern = EnvUtil.getProperty(env, "com.lc.db.elasticsearch.auto-set-max-result-window.index-pattern", String.class, "*");
			String api = EnvUtil.getProperty(env, "com.lc.db.elasticsearch.auto-set-max-result-window.api", String.class, "/_settings");
			for (HttpHost host : hosts) {
				String uri = host.toURI() + "/" + indexPattern + api;
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Request uri[{}]", uri);
				}
				HttpRequest request = new HttpRequest(uri);
				request.method(Method.PUT);
				request.body(JacksonUtil.toJsonString(settings), ContentType.APPLICATION_JSON.toString());
				// A failure on one host is logged, and the loop goes on to the next host.
				try {
					request.execute();
				} catch(Exception e) {
					LOGGER.warn(e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			LOGGER.warn(e.getMessage(), e);
		} finally {
			// 对于唯一处理器，需要释放锁
			HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
		}
	}
	
	/**
	 * SEARCH_MAX_BUCKETS
	 * @param env
	 */
	private static void setMaxBuckets(Environment env, HttpHost[] hosts) {
		IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;
		try {
			String key = "com.lc.db.elasticsearch.auto-set-max-buckets";
			uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator2(key, "set-buckets", null, null);
			HandlerValidationErrors errors = uniqueHandlerValidator.validate(new String[] { key });
			// 多节点的情况下，只需要某个节点执行即可
			if (null != errors && errors.hasError()) {
				LOGGER.warn("Validation[auto-set-max-buckets] Handler is running, message => {}", errors.toString());
				return;
			}
			
			long value = EnvUtil.getProperty(env, "com.lc.db.elasticsearch.auto-set-max-buckets.value", Long.class, 1000000L);
			
			Map<String, Map<String, Long>> settings = new HashMap<String, Map<String, Long>>();
			Map<String, Long> setting = new HashMap<String, Long>();
			// Written as transient cluster settings, {"transient":{"search.max_buckets":value}},
			// which Elasticsearch drops on a full cluster restart; the periodic run applies them
			// again.
			settings.put("transient", setting);
			setting.put("search.max_buckets", value);
			String api = EnvUtil.getProperty(env, "com.lc.db.elasticsearch.auto-set-max-buckets.api", String.class, "/_cluster/settings");
			for (HttpHost host : hosts) {
				// Cluster settings take no index pattern: the URI is the host URI + api, e.g.
				// <host>/_cluster/settings, sent once per configured host.
				String uri = host.toURI() + api;
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Request uri[{}]", uri);
				}
				HttpRequest request = new HttpRequest(uri);
				request.method(Method.PUT);
				request.body(JacksonUtil.toJsonString(settings), ContentType.APPLICATION_JSON.toString());
				try {
					request.execute();
				} catch(Exception e) {
					LOGGER.warn(e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			LOGGER.warn(e.getMessage(), e);
		} finally {
			// 对于唯一处理器，需要释放锁
			HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
		}
	}

	/**
	 * Sample query-string search for a fixed term against index "ibps" and type
	 * "ibps_party_employee"; the rows are printed to stdout.
	 */
	public static void demo() {
		String indices = "ibps";
		String types = "ibps_party_employee";
		QueryStringQueryBuilder queryStringQueryBuilder = QueryBuilders.queryStringQuery("管理员");
		SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
		sourceBuilder.query(queryStringQueryBuilder);
		// 创建SearchRequest对象
		SearchRequest request = new SearchRequest();
		request.indices(indices);
		request.types(types);
		request.source(sourceBuilder);
		List<Map<String, Object>> maps = ElasticsearchUtil.searchForMaps(request);
		System.out.println(maps);
	}
}
