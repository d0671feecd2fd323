package com.lc.ibps.base.framework;

import com.lc.ibps.base.framework.persistence.entity.PO;

import java.io.Serializable;

/**
 * 领域对象基础接口
 */
public interface IBase<PK extends Serializable, P extends PO<PK>> {

	/**
	 * 数据存放的 Elasticsearch 索引
	 */
	String getElasticsearchIndex();
}
