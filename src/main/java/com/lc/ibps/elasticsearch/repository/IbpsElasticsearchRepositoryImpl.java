/*
 * Serves entity lookups for PO classes from Elasticsearch. Each finder builds a QueryFilter and
 * converts it with ElasticsearchQueryUtil.transfer, using the class's field types, into an
 * IbpsSearchRequest. It runs that through ElasticsearchUtil.searchForMaps and maps the hit maps
 * back to entities with transferByMyBatis and the caller's setting. A per-class default filter,
 * looked up by mappingId, supplies conditions, sorts, fetched fields and grouping. findPaged and
 * query share one path that merges those defaults into a caller filter; findByKey always throws.
 */
package com.lc.ibps.elasticsearch.repository;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.repository.IbpsElasticsearchRepository;
import com.lc.ibps.elasticsearch.model.IbpsSearchRequest;
import com.lc.ibps.elasticsearch.utils.ElasticsearchMappingUtil;
import com.lc.ibps.elasticsearch.utils.ElasticsearchQueryUtil;
import com.lc.ibps.elasticsearch.utils.ElasticsearchUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.springframework.stereotype.Repository;

/**
 * Elasticsearch 查询实现
 */
@Repository
public class IbpsElasticsearchRepositoryImpl implements IbpsElasticsearchRepository {

	@Override
	public <PK extends Serializable, P extends PO<PK>> Map<String, String> createFieldAttributeSetting(Class<P> clazz) {
		return ElasticsearchMappingUtil.createFieldAttributeSetting(clazz);
	}

	@Override
	public <PK extends Serializable, P extends PO<PK>> Map<String, String> createIdFieldAttributeSetting(Class<P> clazz) {
		return ElasticsearchMappingUtil.createIdFieldAttributeSetting(clazz);
	}

	/**
	 * Runs the class's default filter as it is, with no caller conditions or page.
	 */
	@Override
	public <PK extends Serializable, P extends PO<PK>> List<P> findAll(String index, String type, Class<P> clazz,
																	   Map<String, String> setting, String mappingId, boolean isNeedKeyword) {
		QueryFilter defaultQueryFilter = ElasticsearchMappingUtil.createQueryFilterForElasticsearch(clazz, mappingId);

		IbpsSearchRequest ibpsSearchRequest = ElasticsearchQueryUtil.transfer(
				new String[]{index}, new String[]{type}, defaultQueryFilter,
				ElasticsearchMappingUtil.createFieldTypeSetting(clazz),
				isNeedKeyword);

		List<Map<String, Object>> maps = ElasticsearchUtil.searchForMaps(ibpsSearchRequest);

		List<P> results = ElasticsearchMappingUtil.transferByMyBatis(maps, clazz, setting);
		return results;
	}

	@Override
	public <PK extends Serializable, P extends PO<PK>> List<P> findPaged(String index, String type, Page page,
																		 Class<P> clazz, Map<String, String> setting, String mappingId, boolean isNeedKeyword) {
		// 默认查询条件是缓存共用的，分页放在新的查询条件上
		QueryFilter queryFilter = new QueryFilter();
		queryFilter.setPage(page);
		// query merges the class defaults into this fresh filter.
		return query(index, type, queryFilter, clazz, setting, mappingId, isNeedKeyword);
	}

	@Override
	public <PK extends Serializable, P extends PO<PK>> List<P> findByIds(String index, String type, List<PK> ids,
																		 Class<P> clazz, Map<String, String> setting, String mappingId, boolean isNeedKeyword) {
		QueryFilter defaultQueryFilter = ElasticsearchMappingUtil.createQueryFilterForElasticsearch(clazz, mappingId);

		IbpsSearchRequest ibpsSearchRequest = ElasticsearchQueryUtil.transfer(
				new String[]{index}, new String[]{type},
				defaultQueryFilter,
				ElasticsearchMappingUtil.createFieldTypeSetting(clazz),
				isNeedKeyword);
		// Wraps the query that transfer produced in a bool query, so the default conditions still
		// apply. The original query, or match_all when none was set, goes in as must, and the ids
		// go in as a non-scoring filter. Ids become strings through String.valueOf, e.g. Long 42
		// becomes "42"; ids must not be null.
		SearchSourceBuilder source = ibpsSearchRequest.getRequest().source();
		source.query(QueryBuilders.boolQuery().must(Optional.ofNullable(source.query()).orElse(QueryBuilders.matchAllQuery()))
				.filter(QueryBuilders.idsQuery().addIds(ids.stream().map(String::valueOf).toArray(String[]::new))));

		List<Map<String, Object>> maps = ElasticsearchUtil.searchForMaps(ibpsSearchRequest);

		List<P> results = ElasticsearchMappingUtil.transferByMyBatis(maps, clazz, setting);
		return results;
	}

	@Override
	public <PK extends Serializable, P extends PO<PK>> List<P> query(String index, String type, QueryFilter queryFilter,
																	 Class<P> clazz, Map<String, String> setting, String mappingId, boolean isNeedKeyword) {
		QueryFilter defaultQueryFilter = ElasticsearchMappingUtil.createQueryFilterForElasticsearch(clazz, mappingId);

		// Changes the caller's filter in place: the default conditions are added as an extra group
		// and the sorts are merged. The fetch and group lists are replaced outright by the
		// defaults' lists.
		if (BeanUtils.isNotEmpty(defaultQueryFilter)) {
			queryFilter.addGroup(defaultQueryFilter.getFieldLogic());
			List<FieldSort> defaultSorts = defaultQueryFilter.getFieldSortList();

			setSortFields(queryFilter, defaultSorts);

			queryFilter.setFieldFetchList(defaultQueryFilter.getFieldFetchList());
			queryFilter.setFieldGroupList(defaultQueryFilter.getFieldGroupList());
		}

		IbpsSearchRequest request = ElasticsearchQueryUtil.transfer(
				new String[]{index}, new String[]{type},
				queryFilter,
				ElasticsearchMappingUtil.createFieldTypeSetting(clazz),
				isNeedKeyword);

		List<Map<String, Object>> maps = ElasticsearchUtil.searchForMaps(request);

		List<P> results = ElasticsearchMappingUtil.transferByMyBatis(maps, clazz, setting);
		return results;
	}

	/**
	 * Merges sorts by field name, ignoring case: first the caller sorts that match a default, then
	 * the unmatched defaults, then the remaining caller sorts. Example: defaults [name, time] and
	 * caller [age, TIME] give [TIME, name, age], so the caller's direction wins for a shared
	 * field. The caller's own sort list is also altered by removeAll.
	 */
	private void setSortFields(QueryFilter queryFilter, List<FieldSort> defaultSorts) {
		if(BeanUtils.isEmpty(defaultSorts)){
			return ;
		}

		List<FieldSort> sorts = queryFilter.getFieldSortList();

		if(BeanUtils.isEmpty(sorts)){
			queryFilter.setFieldSortList(defaultSorts);
		} else {
			List<FieldSort> matchedSorts = new ArrayList<>();
			List<FieldSort> usedDefaultSorts = new ArrayList<>();
			boolean dup = false;
			for(FieldSort sort : sorts){
				dup = false;
				for(FieldSort defaultSort : defaultSorts){
					// Each caller sort records only the first default it matches; caller fields
					// must not be null here.
					if(sort.getField().equalsIgnoreCase(defaultSort.getField())){
						dup = true;
						usedDefaultSorts.add(defaultSort);
						break;
					}
				}
				if(dup){
					matchedSorts.add(sort);
				}
			}

			List<FieldSort> remainingDefaultSorts = new ArrayList<>(defaultSorts);
			remainingDefaultSorts.removeAll(usedDefaultSorts);

			matchedSorts.addAll(remainingDefaultSorts);

			// Strips the sorts already placed from the caller's list, leaving the rest to be
			// appended last.
			sorts.removeAll(matchedSorts);

			matchedSorts.addAll(sorts);

			queryFilter.setFieldSortList(matchedSorts);
		}
	}

	@Override
	public <PK extends Serializable, P extends PO<PK>> List<P> findByKey(String index, String type, Object param,
																		 Class<P> clazz, Map<String, String> setting, String methodName, boolean isNeedKeyword) {
		// Every call fails with the unsupported-Elasticsearch error code and text.
		throw new BaseException(StateEnum.ERROR_SYSTEM_UNSUPPORTED_ELASTICSEARCH.getCode(), StateEnum.ERROR_SYSTEM_UNSUPPORTED_ELASTICSEARCH.getText());
	}
}
