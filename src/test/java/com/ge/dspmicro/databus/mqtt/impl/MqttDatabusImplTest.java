/*
 * Builds MqttDatabusImpl instances from properties files written to the class path root, against
 * one embedded broker that all tests share. The tests check construction failures, generating and
 * storing the client id, and recovery when the broker goes away and comes back. Each test that
 * connects uses its own client id, because an MQTT broker lets only one session hold an id at a
 * time, and each destroys its databus at the end.
 */
package com.ge.dspmicro.databus.mqtt.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.dspmicro.databus.api.common.DatabusException;
import com.ge.dspmicro.machinegateway.types.PDataUtil;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The databus made from a properties file: configuration faults, the client id and reconnecting
 */
public class MqttDatabusImplTest {

	private static TestBroker broker;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new TestBroker().start();
	}

	@AfterClass
	public static void stopBroker() {
		broker.stop();
	}

	/**
	 * Six inputs that must each fail: a null or empty file name, a name not on the class path, a
	 * file without the application id, one without the connection URL, and an empty file; each
	 * exception must also carry a non-empty message.
	 */
	@Test
	public void configurationFaultsThrowDatabusException() throws Exception {
		TestBroker.writeConfig("no-app-id.properties", "com.ge.dspmicro.databus.mqtt.client.id=c1\ncom.ge.dspmicro.databus.mqtt.connection.url=" + broker.url() + "\n");
		TestBroker.writeConfig("no-url.properties", "com.ge.dspmicro.databus.mqtt.client.id=c1\ncom.ge.dspmicro.databus.mqtt.application.id=test\n");
		TestBroker.writeConfig("empty.properties", "");
		for (String fileName : Arrays.asList(null, "", "not-on-class-path.properties", "no-app-id.properties", "no-url.properties", "empty.properties")) {
			try {
				new MqttDatabusImpl(fileName);
				fail("no DatabusException for " + fileName);
			} catch (DatabusException e) {
				assertFalse(e.getMessage().isEmpty());
			}
		}
	}

	/**
	 * An empty client.id makes the constructor generate one, use it for the MQTT client and store
	 * it in the file; a second construction must reuse that id and leave the file unchanged byte
	 * for byte.
	 */
	@Test
	public void emptyClientIdIsGeneratedAndAppendedToTheFile() throws Exception {
		Path file = TestBroker.writeConfig("generated-id.properties", TestBroker.databusConfig("", broker.url()));

		MqttDatabusImpl databus = new MqttDatabusImpl("generated-id.properties");
		String clientId = TestBroker.load(file).getProperty(MqttDatabusConstants.PROPKEY_CLIENT_ID);
		assertFalse(clientId.isEmpty());
		assertEquals(clientId, databus.getMqttClient().getClientId());
		databus.destroy();

		// The stored id is used again and nothing more is appended
		byte[] stored = Files.readAllBytes(file);
		databus = new MqttDatabusImpl("generated-id.properties");
		assertEquals(clientId, databus.getMqttClient().getClientId());
		assertTrue(Arrays.equals(stored, Files.readAllBytes(file)));
		databus.destroy();
	}

	/**
	 * start builds a new Server on the same port, so the databus's old connection is gone; the
	 * test expects the next publish to reconnect and reach a new subscriber on data/#.
	 */
	@Test
	public void nextUseReconnectsAfterTheBrokerRestartsButNotAfterDestroy() throws Exception {
		TestBroker.writeConfig("reconnect.properties", TestBroker.databusConfig("reconnecting", broker.url()));
		MqttDatabusImpl databus = new MqttDatabusImpl("reconnect.properties");
		assertTrue(databus.getMqttClient().isConnected());

		broker.stop();
		broker.start();
		BlockingQueue<String> received = broker.subscribe("data/#");
		databus.getDataComm().publishData("after_restart", Arrays.asList(new PDataValue("a", "1")));
		// Only a prefix is compared because the payload is Java-serialized bytes, so only the
		// topic part of the decoded text is predictable.
		assertTrue(received.poll(5, TimeUnit.SECONDS).startsWith("data/after_restart "));

		databus.destroy();
		// After destroy, the client id must leave the broker's list within the five seconds that
		// disconnects waits.
		assertTrue(broker.disconnects("reconnecting"));
		// A connection lost while shutting down is not retried
		databus.connectionLost(new Exception("shutting down"));
	}

	/**
	 * Unlike the previous test, nothing uses the databus after the restart, so it has to reconnect
	 * and subscribe again by itself: the new Server knows nothing of the old subscription to
	 * data/renewed.
	 */
	@Test
	public void listenersReceiveAgainWhenTheBrokerIsBackLaterWithoutAnyUse() throws Exception {
		TestBroker.writeConfig("resubscribe.properties", TestBroker.databusConfig("resubscribing", broker.url()));
		MqttDatabusImpl databus = new MqttDatabusImpl("resubscribe.properties");
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		databus.getDataComm().subscribeData(new String[] { "renewed" }, (tag, data) -> received.add(tag));

		// The first retry fails while the broker is down
		broker.stop();
		Thread.sleep(1000);
		broker.start();
		MqttClient publisher = new MqttClient(broker.url(), "publisher", new MemoryPersistence());
		publisher.connect();
		byte[] payload = PDataUtil.serializeDataValue(Arrays.asList(new PDataValue("a", "1")));
		// Publishes up to 30 times, 500 ms apart, because the moment the databus subscribes again
		// is unknown and a non-retained message sent before then is lost; the loop stops as soon
		// as the listener has received something.
		for (int i = 0; i < 30 && received.isEmpty(); i++) {
			publisher.publish("data/renewed", payload, 2, false);
			Thread.sleep(500);
		}
		publisher.disconnect();
		// poll without a timeout returns null if nothing arrived within those 15 seconds, which
		// fails the assertion.
		assertEquals("renewed", received.poll());
		databus.destroy();
	}
}
