/*
 * Starts one in-process Elasticsearch node for tests and the example, and hands out its HTTP
 * address. startOnce builds the settings, creates the node with the Netty4 plugin, starts it, and
 * reads the published HTTP address from the node's injector. The address is cached in a static
 * field, and the class lock makes every later call reuse the same node.
 */
package com.lc.ibps.elasticsearch.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * 测试与示例所用的 Elasticsearch 6.8 节点：真实的服务端（Maven Central 的 org.elasticsearch:elasticsearch），
 * 在本 JVM 内启动，HTTP 与 transport 只监听本机，数据放在 target/ 下的新目录。
 */
public class ElasticsearchTestNode extends Node {

	private static String httpUrl;

	private ElasticsearchTestNode(Settings settings) {
		super(InternalSettingsPreparer.prepareEnvironment(settings, null), Collections.singletonList(Netty4Plugin.class), true);
	}

	/**
	 * Node requires this hook; the empty body leaves the logger configuration unchanged.
	 */
	@Override
	protected void registerDerivedNodeNameWithLogger(String nodeName) {
	}

	/**
	 * 启动节点（每个 JVM 一次），返回其 HTTP 地址
	 */
	public static synchronized String startOnce() throws Exception {
		if (httpUrl == null) {
			// Each JVM gets a fresh directory under target, so data from earlier runs never
			// reaches this node.
			Path home = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "elasticsearch");
			// Single-node discovery skips cluster formation, and with the disk threshold off,
			// shards are allocated even when the disk is nearly full.
			Settings settings = Settings.builder()
					.put("path.home", home.toAbsolutePath().toString())
					.put("cluster.name", "ibps-elasticsearch-example")
					.put("node.name", "example")
					.put("network.host", "127.0.0.1")
					.put("discovery.type", "single-node")
					.put("transport.type", "netty4")
					.put("http.type", "netty4")
					.put("cluster.routing.allocation.disk.threshold_enabled", false)
					.build();
			Node node = new ElasticsearchTestNode(settings).start();
			// The publish address holds the port that was actually bound, which can differ from
			// the default when that port is taken.
			TransportAddress address = node.injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress();
			httpUrl = "http://" + address.getAddress() + ":" + address.getPort();
		}
		return httpUrl;
	}
}
