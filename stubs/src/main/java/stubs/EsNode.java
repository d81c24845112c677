// Stand-in for the site's Elasticsearch: starts a real single-node Elasticsearch 7.12.1 on 127.0.0.1:9200.
package stubs;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

public class EsNode {

	public static void main(String[] args) throws Exception {
		Settings settings = Settings.builder()
				.put("path.home", Files.createTempDirectory("es-edge").toString())
				.put("discovery.type", "single-node")
				.put("network.host", "127.0.0.1")
				.put("http.port", 9200)
				.put("transport.type", "netty4")
				.put("http.type", "netty4")
				.build();
		new Node(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> "edge"),
				List.of(Netty4Plugin.class), true) {}.start();
		// the node's threads are daemons: keep the JVM alive until the process is stopped
		new CountDownLatch(1).await();
	}
}
