/*
 * Boots the stack the tests and the demo run on: the in-process Elasticsearch node first, then a
 * Spring Boot context that scans com.lc.ibps with Elasticsearch enabled and pointed at that node.
 * The context's SqlSessionFactory holds only the sample PO's mapper XML, which the mapping
 * utilities read for column-to-property settings. start then creates the sample index, writes
 * three rows and refreshes it. The context is cached, so every test class that calls start shares
 * one node, one context and the same three rows. main runs a findAll, prints a Logstash config and
 * then blocks.
 */
package com.lc.ibps.elasticsearch.example;

import com.lc.ibps.base.framework.IBase;
import com.lc.ibps.base.framework.repository.IbpsElasticsearchRepository;
import com.lc.ibps.elasticsearch.utils.ElasticsearchMappingUtil;
import com.lc.ibps.elasticsearch.utils.ElasticsearchUtil;
import com.lc.ibps.elasticsearch.utils.LogstashConfigUtil;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.client.RequestOptions;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;

/**
 * 示例：代替加载本模块的 IBPS 应用，启动 Elasticsearch 节点及扫描 com.lc.ibps 的 Spring Boot 应用
 */
@SpringBootConfiguration
@ComponentScan("com.lc.ibps")
public class ExampleApplication {

	public static final String INDEX = "ibps_sample";

	/**
	 * Set once by start under the class lock and reused for the rest of the JVM.
	 */
	private static ConfigurableApplicationContext context;

	/**
	 * 应用的 SqlSessionFactory：只读取示例 PO 的 MyBatis 映射，不连数据库
	 */
	@Bean
	public SqlSessionFactory sqlSessionFactory() throws Exception {
		Configuration configuration = new Configuration();
		String resource = "com/lc/ibps/elasticsearch/example/SamplePo.xml";
		try (InputStream is = Resources.getResourceAsStream(resource)) {
			// Parsing registers the mapper's result maps in the configuration, which is where the
			// column settings come from.
			new XMLMapperBuilder(is, configuration, resource, configuration.getSqlFragments()).parse();
		}
		// No environment or data source is configured, so this factory can read mappings but
		// cannot open a working session against a database.
		return new SqlSessionFactoryBuilder().build(configuration);
	}

	/**
	 * 启动节点与应用（每个 JVM 一次），应用开启 Elasticsearch 并连接该节点；建立示例索引并写入三行
	 */
	public static synchronized ConfigurableApplicationContext start() throws Exception {
		if (context == null) {
			context = new SpringApplicationBuilder(ExampleApplication.class)
					.properties("com.lc.db.elasticsearch.enabled=true", "com.lc.db.elasticsearch.hosts=" + ElasticsearchTestNode.startOnce())
					.run();
			// Maps column to property, for example create_time_ to createTime.
			Map<String, String> setting = ElasticsearchMappingUtil.createFieldAttributeSetting(SamplePo.class);
			// IBase has only getElasticsearchIndex to implement, so a lambda returning INDEX is
			// enough.
			IBase<String, SamplePo> base = () -> INDEX;
			ElasticsearchUtil.createIndex(base, SamplePo.class, "id", setting);
			// "id" names the property whose value becomes each document's id.
			ElasticsearchUtil.writeDatasToElasticsearch(INDEX, INDEX, "id", Arrays.asList(
					new SamplePo("1", "张三", 1, new Date()), new SamplePo("2", "李四", 2, new Date()), new SamplePo("3", "王五", 3, new Date())), setting);
			// Without the refresh, a search run right after start could miss the new rows until
			// the next automatic refresh.
			ElasticsearchUtil.client().indices().refresh(new RefreshRequest(INDEX), RequestOptions.DEFAULT);
		}
		return context;
	}

	public static void main(String[] args) throws Exception {
		IbpsElasticsearchRepository repository = start().getBean(IbpsElasticsearchRepository.class);
		// "default" selects the mapping id, and true searches string fields through their .keyword
		// subfields.
		List<SamplePo> pos = repository.findAll(INDEX, INDEX, SamplePo.class, repository.createFieldAttributeSetting(SamplePo.class), "default", true);
		System.out.println("经 IbpsElasticsearchRepository 找到: " + pos);
		// The null arguments fall back to the built-in defaults that LogstashConfigUtilTest
		// checks.
		System.out.println("示例表的 Logstash 配置:\n" + LogstashConfigUtil.createConfig("mysql", null, null, null, null, "IBPS_SAMPLE", "ID_", null));
		// 如宿主服务一样常驻，直到被停止
		Thread.currentThread().join();
	}
}
