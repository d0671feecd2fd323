package com.lc.ibps.elasticsearch.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.cloud.utils.ScheduledUtil;
import com.lc.ibps.elasticsearch.example.ExampleApplication;
import com.lc.ibps.elasticsearch.utils.ElasticsearchUtil;
import com.lc.ibps.elasticsearch.utils.LogstashConfigUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.DirectFieldAccessor;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.SimpleCommandLinePropertySource;
import org.springframework.core.env.StandardEnvironment;

/**
 * All tests share the one node and application that ExampleApplication.start brings up once per
 * JVM.
 */
class ElasticsearchConfigureTest {

	private static ConfigurableApplicationContext context;

	@BeforeAll
	static void start() throws Exception {
		context = ExampleApplication.start();
	}

	@Test
	void connectsTheTemplateToTheConfiguredHosts() throws Exception {
		String hosts = context.getEnvironment().getProperty("com.lc.db.elasticsearch.hosts");
		// The single configured URL comes back as a host:port string with its scheme removed.
		assertEquals(Collections.singletonList(hosts.replace("http://", "")),
				context.getBean(ElasticsearchConfigure.class).getHttpHostPortsListString());
		// The util must hand out the same template bean that the context registered.
		assertSame(context.getBean("elasticsearchTemplate"), ElasticsearchUtil.template());
		// The cluster name is the one ElasticsearchTestNode sets, so the client really reached
		// that node.
		assertEquals("ibps-elasticsearch-example", ElasticsearchUtil.client().info(RequestOptions.DEFAULT).getClusterName().value());
	}

	@Test
	void readsHostsFromSettings() {
		// With no settings, the default is one local http host on port 9200.
		assertEquals(hosts(new HttpHost("127.0.0.1", 9200, "http")), hosts(configure().getHttpHosts()));
		// Comma-separated URLs, each keeping its own scheme and port.
		assertEquals(hosts(new HttpHost("a", 1, "http"), new HttpHost("b", 2, "https")),
				hosts(configure("--com.lc.db.elasticsearch.hosts=http://a:1,https://b:2").getHttpHosts()));
		// Indexed spring.data properties; hosts[0] gives no scheme and so gets http.
		assertEquals(hosts(new HttpHost("a", 1, "http"), new HttpHost("b", 2, "https")),
				hosts(configure("--spring.data.elasticsearch.hosts[0].hostname=a", "--spring.data.elasticsearch.hosts[0].port=1",
						"--spring.data.elasticsearch.hosts[1].hostname=b", "--spring.data.elasticsearch.hosts[1].port=2",
						"--spring.data.elasticsearch.hosts[1].scheme=https").getHttpHostsOld()));
	}

	@Test
	void autoSetsIndexAndClusterSettingsOnSchedule() throws Exception {
		RestClient client = ElasticsearchUtil.client().getLowLevelClient();
		String window = "\"max_result_window\":\"50000\"";
		String buckets = "\"transient\":{\"search\":{\"max_buckets\":\"20000\"}}";
		long deadline = System.currentTimeMillis() + 150000;
		String index;
		String cluster;
		do {
			Thread.sleep(2000);
			index = EntityUtils.toString(client.performRequest(new Request("GET", "/" + ExampleApplication.INDEX + "/_settings")).getEntity());
			cluster = EntityUtils.toString(client.performRequest(new Request("GET", "/_cluster/settings")).getEntity());
		} while (!(index.contains(window) && cluster.contains(buckets)) && System.currentTimeMillis() < deadline);
		assertTrue(index.contains(window), index);
		assertTrue(cluster.contains(buckets), cluster);
	}

	@Test
	void scheduleRunsOnAfterAFailedRun() throws Exception {
		// A second countDown proves the schedule outlived the first run's exception. A 10 ms
		// period leaves 5 s ample room.
		CountDownLatch runs = new CountDownLatch(2);
		ScheduledThreadPoolExecutor executor = ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1, "test", 0, 10, TimeUnit.MILLISECONDS, t -> {
			runs.countDown();
			throw new IllegalStateException("run failed");
		});
		try {
			assertTrue(runs.await(5, TimeUnit.SECONDS));
		} finally {
			// Stop the schedule so it does not keep running through later tests.
			executor.shutdownNow();
		}
	}

	@Test
	void uniqueHandlerLockKeepsASecondHolderOut() {
		IHandlerValidator<UniqueHandlerValidation> first = validator();
		assertFalse(first.validate(new String[] { "key" }).hasError());
		IHandlerValidator<UniqueHandlerValidation> second = validator();
		assertTrue(second.validate(new String[] { "key" }).hasError());
		// 未取得锁的一方释放时，锁仍归第一方
		HandlerValidationUtil.processAfterInvoke(second);
		assertTrue(validator().validate(new String[] { "key" }).hasError());
		// Only the holder's own release frees the key for a new validator.
		HandlerValidationUtil.processAfterInvoke(first);
		assertFalse(validator().validate(new String[] { "key" }).hasError());
	}

	@Test
	void moduleOffLoadsNoConfigureAndRefuses() {
		try (ConfigurableApplicationContext off = new SpringApplicationBuilder(ExampleApplication.class).run()) {
			assertTrue(off.getBeansOfType(ElasticsearchConfigure.class).isEmpty());
			BaseException e = assertThrows(BaseException.class, ElasticsearchUtil::template);
			assertEquals(StateEnum.ERROR_SYSTEM_NOTFOUND_ELASTICSEARCHRESTTEMPLATE.getCode(), e.getCode());
			e = assertThrows(BaseException.class, () -> LogstashConfigUtil.createConfig("mysql", null, null, null, null, "t", "id_", null));
			assertEquals(StateEnum.ERROR_SYSTEM_ELASTICSEARCH_NOT_OPEN.getCode(), e.getCode());
		} finally {
			// Put the shared context back into AppUtil, so later tests reach the live beans and
			// not the closed off context.
			context.getBean(AppUtil.class).setApplicationContext(context);
		}
	}

	/**
	 * Every call builds a fresh validator on the same arguments, so all of them contend for one
	 * lock.
	 */
	private static IHandlerValidator<UniqueHandlerValidation> validator() {
		return HandlerValidationUtil.createUniqueHandlerValidator2("test-lock", "test", null, null);
	}

	/**
	 * Builds a configure outside Spring. The command-line source goes first so its properties win,
	 * and env is written straight into the private field.
	 */
	private static ElasticsearchConfigure configure(String... properties) {
		StandardEnvironment env = new StandardEnvironment();
		env.getPropertySources().addFirst(new SimpleCommandLinePropertySource(properties));
		ElasticsearchConfigure configure = new ElasticsearchConfigure();
		new DirectFieldAccessor(configure).setPropertyValue("env", env);
		return configure;
	}

	/**
	 * Compared as sets, so host order does not matter.
	 */
	private static HashSet<HttpHost> hosts(HttpHost... hosts) {
		return new HashSet<>(Arrays.asList(hosts));
	}
}
