package com.ge.dspmicro.databus.mqtt.impl;

import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Embedded Moquette broker on a free 127.0.0.1 port, and the files and clients the tests use with it
 */
final class TestBroker {

	final int port = freePort();
	final Properties config = new Properties();
	private Server server;

	TestBroker() {
		config.setProperty(IConfig.HOST_PROPERTY_NAME, "127.0.0.1");
		config.setProperty(IConfig.PORT_PROPERTY_NAME, Integer.toString(port));
		config.setProperty(IConfig.WEB_SOCKET_PORT_PROPERTY_NAME, "disabled");
		config.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
		config.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
		config.setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false");
	}

	TestBroker start() throws IOException {
		server = new Server();
		server.startServer(config);
		return this;
	}

	void stop() {
		server.stopServer();
	}

	boolean isConnected(String clientId) {
		return server.listConnectedClients().stream().anyMatch(client -> client.getClientID().equals(clientId));
	}

	/**
	 * The broker lists a client for a moment after it disconnects
	 */
	boolean disconnects(String clientId) throws InterruptedException {
		for (int i = 0; i < 50 && isConnected(clientId); i++) {
			Thread.sleep(100);
		}
		return !isConnected(clientId);
	}

	String url() {
		return "tcp://127.0.0.1:" + port;
	}

	static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes a databus properties file to the root of the test class path, where MqttDatabusImpl
	 * looks for it
	 */
	static Path writeConfig(String fileName, String content) throws Exception {
		Path file = Paths.get(TestBroker.class.getResource("/").toURI()).resolve(fileName);
		Files.write(file, content.getBytes("UTF-8"));
		return file;
	}

	static Properties load(Path file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	static String databusConfig(String clientId, String url) {
		return "com.ge.dspmicro.databus.mqtt.client.id=" + clientId + "\ncom.ge.dspmicro.databus.mqtt.application.id=test\ncom.ge.dspmicro.databus.mqtt.connection.url=" + url + "\n";
	}

	/**
	 * A plain MQTT client that puts "topic payload" of each message on the returned queue
	 */
	BlockingQueue<String> subscribe(String topicFilter) throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		MqttClient client = new MqttClient(url(), MqttClient.generateClientId(), new MemoryPersistence());
		client.connect();
		client.subscribe(topicFilter, 2, (topic, message) -> received.add(topic + " " + new String(message.getPayload(), "UTF-8")));
		return received;
	}
}
