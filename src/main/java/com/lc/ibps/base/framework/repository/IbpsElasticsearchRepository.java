package com.lc.ibps.base.framework.repository;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.persistence.entity.PO;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 从 Elasticsearch 查询 PO
 */
public interface IbpsElasticsearchRepository {

	<PK extends Serializable, P extends PO<PK>> Map<String, String> createFieldAttributeSetting(Class<P> clazz);

	<PK extends Serializable, P extends PO<PK>> Map<String, String> createIdFieldAttributeSetting(Class<P> clazz);

	<PK extends Serializable, P extends PO<PK>> List<P> findAll(String index, String type, Class<P> clazz,
			Map<String, String> setting, String mappingId, boolean isNeedKeyword);

	<PK extends Serializable, P extends PO<PK>> List<P> findPaged(String index, String type, Page page,
			Class<P> clazz, Map<String, String> setting, String mappingId, boolean isNeedKeyword);

	<PK extends Serializable, P extends PO<PK>> List<P> findByIds(String index, String type, List<PK> ids,
			Class<P> clazz, Map<String, String> setting, String mappingId, boolean isNeedKeyword);

	<PK extends Serializable, P extends PO<PK>> List<P> query(String index, String type, QueryFilter queryFilter,
			Class<P> clazz, Map<String, String> setting, String mappingId, boolean isNeedKeyword);

	<PK extends Serializable, P extends PO<PK>> List<P> findByKey(String index, String type, Object param,
			Class<P> clazz, Map<String, String> setting, String methodName, boolean isNeedKeyword);
}
