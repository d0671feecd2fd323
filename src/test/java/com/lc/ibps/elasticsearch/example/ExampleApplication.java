package com.lc.ibps.elasticsearch.example;

import java.io.InputStream;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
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

	private static ConfigurableApplicationContext context;

	/**
	 * 应用的 SqlSessionFactory：只读取示例 PO 的 MyBatis 映射，不连数据库
	 */
	@Bean
	public SqlSessionFactory sqlSessionFactory() throws Exception {
		Configuration configuration = new Configuration();
		String resource = "com/lc/ibps/elasticsearch/example/SamplePo.xml";
		try (InputStream is = Resources.getResourceAsStream(resource)) {
			new XMLMapperBuilder(is, configuration, resource, configuration.getSqlFragments()).parse();
		}
		return new SqlSessionFactoryBuilder().build(configuration);
	}

	/**
	 * 启动节点与应用（每个 JVM 一次），应用开启 Elasticsearch 并连接该节点
	 */
	public static synchronized ConfigurableApplicationContext start() throws Exception {
		if (context == null) {
			context = new SpringApplicationBuilder(ExampleApplication.class)
					.properties("com.lc.db.elasticsearch.enabled=true", "com.lc.db.elasticsearch.hosts=" + ElasticsearchTestNode.startOnce())
					.run();
		}
		return context;
	}

	public static void main(String[] args) throws Exception {
		start();
		// 如宿主服务一样常驻，直到被停止
		Thread.currentThread().join();
	}
}
