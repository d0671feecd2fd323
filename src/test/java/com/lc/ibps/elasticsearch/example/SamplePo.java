/*
 * Sample persistent object shared by the example and the tests. Its @Document names the index and
 * type, and the mapper XML maps its four properties to the columns id_, name_, sn_ and
 * create_time_. The tests compare search results, and their order, through toString.
 */
package com.lc.ibps.elasticsearch.example;

import com.lc.ibps.base.framework.persistence.entity.PO;

import java.util.Date;

import org.springframework.data.elasticsearch.annotations.Document;

/**
 * 示例 PO，MyBatis 映射见同目录 SamplePo.xml，默认请求见 SamplePo.json
 */
@Document(indexName = "ibps_sample", type = "ibps_sample")
public class SamplePo implements PO<String> {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private Integer sn;
	private Date createTime;

	public SamplePo() {
	}

	public SamplePo(String id, String name, Integer sn, Date createTime) {
		this.id = id;
		this.name = name;
		this.sn = sn;
		this.createTime = createTime;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getSn() {
		return sn;
	}

	public void setSn(Integer sn) {
		this.sn = sn;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	@Override
	public String toString() {
		// Prints null for any property missing from the fetched _source, which is how the tests
		// detect that createTime was not fetched.
		return "SamplePo{id=" + id + ", name=" + name + ", sn=" + sn + ", createTime=" + createTime + "}";
	}
}
