/*
 * Builds the Elasticsearch REST client for Spring Data when com.lc.db.elasticsearch.enabled is
 * true, and exposes the cluster hosts and logstash variables read from the Spring Environment.
 * Host resolution runs through getHttpHosts, which both elasticsearchClient and
 * getHttpHostPortsListString call. The older getHttpHostsOld reads a structured host list under a
 * different key instead. The injected Environment must be set before any of these lookups run.
 */
package com.lc.ibps.elasticsearch.config;

import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.elasticsearch.utils.ElasticsearchUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.data.elasticsearch.config.AbstractElasticsearchConfiguration;

/**
 * es 配置
 */
@Configuration
@ConditionalOnProperty(prefix = "com.lc.db.elasticsearch", name = "enabled", havingValue = "true", matchIfMissing = false)
public class ElasticsearchConfigure extends AbstractElasticsearchConfiguration {
    private final static Logger LOGGER = LoggerFactory.getLogger(ElasticsearchConfigure.class);

	@Autowired
	private Environment env;

	public static final String elasticsearchHostsKey = "spring.data.elasticsearch.hosts";
	/**
	 * Fallback host set kept across calls; HttpHost compares by scheme, host and port, so adding
	 * the localhost default again still leaves one entry.
	 */
	private Set<HttpHost> httpHosts = new HashSet<>();

	public static final String elasticsearchHostsStrKey = "com.lc.db.elasticsearch.hosts";
	public static final String logstashConfigVariblesKey = "com.lc.db.elasticsearch.logstash.config.varibles";

	public HttpHost[] getHttpHosts() {
		String hostsStr = EnvUtil.getProperty(env, elasticsearchHostsStrKey);
		if(StringUtil.isNotBlank(hostsStr)){
			Set<HttpHost> httpHosts = new HashSet<>();
			String[] hostsArray = hostsStr.split(",");
			for(String host: hostsArray){
				httpHosts.add(HttpHost.create(host));
			}
			return httpHosts.toArray(new HttpHost[0]);
		} else{
			httpHosts.add(new HttpHost("127.0.0.1", 9200, "http"));
			return httpHosts.toArray(new HttpHost[0]);
		}
	}

	@SuppressWarnings("deprecation")
	@Deprecated
	public HttpHost[] getHttpHostsOld() {
		List<HttpHostConfig> httpHostList = EnvUtil.getObjectProperties(env, elasticsearchHostsKey, HttpHostConfig.class);

		if(httpHostList != null && !httpHostList.isEmpty()){
			Set<HttpHost> httpHosts = new HashSet<>();
			for (HttpHostConfig httpHost : httpHostList) {
				httpHosts.add(new HttpHost(httpHost.getHostname(), httpHost.getPort(), httpHost.getScheme()));
			}
			return httpHosts.toArray(new HttpHost[0]);
		} else {
			httpHosts.add(new HttpHost("127.0.0.1", 9200, "http"));
			return httpHosts.toArray(new HttpHost[0]);
		}
	}

	public List<String> getHttpHostPortsListString() {
		List<String> listStr = new ArrayList<>();

		HttpHost[] httpHosts = getHttpHosts();
		if (null != listStr) {
			for (HttpHost httpHost : httpHosts) {
				listStr.add(httpHost.getHostName() + ":" + httpHost.getPort());
			}
		}

		return listStr;
	}

	/**
	 * Returns a new empty list rather than null when no variables are bound, so callers can
	 * iterate without checks.
	 */
	public List<LogstashConfigVarible> getLogstashConfigVaribles() {
		List<LogstashConfigVarible> logstashConfigVaribleList = EnvUtil.getObjectProperties(env,
				logstashConfigVariblesKey, LogstashConfigVarible.class);

		if (logstashConfigVaribleList != null && !logstashConfigVaribleList.isEmpty()) {
			return logstashConfigVaribleList;
		}

		return new ArrayList<>();
	}

	/**
	 * Resolves the hosts and logs them as JSON. It then passes them with the Environment to
	 * ElasticsearchUtil.autoSetMaxResultWindow, and only after that wraps a low-level RestClient
	 * for the same hosts.
	 */
	@Override
	public RestHighLevelClient elasticsearchClient() {
		HttpHost[] httpHosts = getHttpHosts();

		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Elasticsearch HttpHosts = {}", JacksonUtil.toJsonString(httpHosts));
		}

		ElasticsearchUtil.autoSetMaxResultWindow(env, httpHosts);

		RestClientBuilder restClientBuilder = RestClient.builder(httpHosts);
		return new RestHighLevelClient(restClientBuilder);
	}

	@Deprecated
	public static class HttpHostConfig {
		/**
		 * Defaults to http when the bound entry omits a scheme; port has no default and stays 0.
		 */
		private String scheme = "http";
		private String hostname;
		private int port;

		public String getScheme() {
			return scheme;
		}

		public void setScheme(String scheme) {
			this.scheme = scheme;
		}

		public String getHostname() {
			return hostname;
		}

		public void setHostname(String hostname) {
			this.hostname = hostname;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}
	}

	public static class LogstashConfigVarible {
		private String name;
		private String value;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
}
