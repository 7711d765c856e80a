/*
 * Runs one MqttDatabusImpl against an embedded broker for every test and drives it through
 * IDatabus: lists of PDataValue and EdgeDataList messages are published and read back by per-topic
 * and catch-all listeners, raw byte payloads are checked on the broker side, and bad topic tags
 * must throw. The databus is built once in startDatabus and destroyed after the last test, so each
 * test removes the listeners it added; otherwise a catch-all listener left by one test would keep
 * collecting another test's messages. Listeners push text or messages onto blocking queues, and
 * assertions poll with timeouts because a listener may be called after publishData returns.
 */
package com.ge.dspmicro.databus.mqtt.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ge.dspmicro.databus.api.common.DatabusException;
import com.ge.dspmicro.databus.api.common.IDatabus;
import com.ge.dspmicro.databus.api.data.IDataComm;
import com.ge.dspmicro.databus.api.data.IDataListener;
import com.ge.dspmicro.databus.api.data.IEdgeDataComm;
import com.ge.dspmicro.databus.api.data.IEdgeDataListener;
import com.ge.dspmicro.databus.api.data.internal.IDataCommInternal;
import com.ge.dspmicro.machinegateway.types.PDataUtil;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.predixmachine.datamodel.datacomm.EdgeData;
import com.ge.predixmachine.datamodel.datacomm.EdgeDataList;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Machine data on data/ topics and edge data on edgeData/ topics, through IDatabus
 */
public class DataCommTest {

	private static TestBroker broker;
	private static IDatabus databus;

	/**
	 * The broker has to be running first, and writeConfig has to put datacomm.properties, pointing
	 * at this broker's free port, on the class path before the constructor reads it, so these
	 * three steps keep this order.
	 */
	@BeforeClass
	public static void startDatabus() throws Exception {
		broker = new TestBroker().start();
		TestBroker.writeConfig("datacomm.properties", TestBroker.databusConfig("datacomm", broker.url()));
		databus = new MqttDatabusImpl("datacomm.properties");
	}

	/**
	 * The databus is destroyed before the broker stops, so it disconnects from a broker that is
	 * still running.
	 */
	@AfterClass
	public static void stopDatabus() {
		databus.destroy();
		broker.stop();
	}

	/**
	 * Both listeners get the first message; once the tag listener is removed, only the catch-all
	 * one gets the next; subscribing the removed listener again shows that removing it does not
	 * block a later subscription.
	 */
	@Test
	public void machineDataReachesTagAndCatchAllListenersUntilUnsubscribed() throws Exception {
		IDataComm dataComm = databus.getDataComm();
		BlockingQueue<String> tagged = new LinkedBlockingQueue<String>();
		BlockingQueue<String> all = new LinkedBlockingQueue<String>();
		IDataListener tagListener = (tag, data) -> tagged.add(tag + " " + describe(data));
		IDataListener allListener = (tag, data) -> all.add(tag + " " + describe(data));
		dataComm.subscribeData(new String[] { "temperature" }, tagListener);
		dataComm.subscribeAllData(allListener);

		dataComm.publishData("temperature", Arrays.asList(new PDataValue("t1", "20.5"), new PDataValue("t2", "21")));
		assertEquals("temperature t1=20.5,t2=21", tagged.poll(5, TimeUnit.SECONDS));
		assertEquals("temperature t1=20.5,t2=21", all.poll(5, TimeUnit.SECONDS));

		dataComm.unsubscribeData(tagListener);
		dataComm.publishData("temperature", Arrays.asList(new PDataValue("t1", "22")));
		assertEquals("temperature t1=22", all.poll(5, TimeUnit.SECONDS));
		// An absence can only be checked over a bounded wait, here 500 ms, taken as long enough
		// for a message that would have arrived.
		assertNull(tagged.poll(500, TimeUnit.MILLISECONDS));
		dataComm.unsubscribeData(allListener);

		dataComm.subscribeData(new String[] { "temperature" }, tagListener);
		dataComm.publishData("temperature", Arrays.asList(new PDataValue("t1", "23")));
		assertEquals("temperature t1=23", tagged.poll(5, TimeUnit.SECONDS));
		dataComm.unsubscribeData(tagListener);
	}

	/**
	 * The two queues show two different drops: empty and null data never reach the broker, because
	 * the first message there is the unparsable text, while that text does reach the broker but
	 * never any listener.
	 */
	@Test
	public void rawBytesArePublishedWhileEmptyDataAndBadPayloadsAreDropped() throws Exception {
		IDataComm dataComm = databus.getDataComm();
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		IDataListener listener = (tag, data) -> received.add(tag + " " + describe(data));
		dataComm.subscribeData(new String[] { "raw" }, listener);

		BlockingQueue<String> sent = broker.subscribe("data/raw");

		// The test relies on the object from getDataComm also implementing IDataCommInternal, the
		// path for already serialized bytes.
		IDataCommInternal raw = (IDataCommInternal) dataComm;
		raw.publishData("raw", new byte[0]);
		dataComm.publishData("raw", null);
		raw.publishData("raw", "not serialized".getBytes("UTF-8"));
		raw.publishData("raw", PDataUtil.serializeDataValue(Arrays.asList(new PDataValue("p", "1"))));
		assertEquals("data/raw not serialized", sent.poll(5, TimeUnit.SECONDS));
		assertEquals("raw p=1", received.poll(5, TimeUnit.SECONDS));
		// Nothing else may arrive, so the payload that could not be deserialized must have been
		// dropped rather than passed on.
		assertNull(received.poll(500, TimeUnit.MILLISECONDS));
		dataComm.unsubscribeData(listener);
	}

	/**
	 * A slash inside a tag, the MQTT wildcards # and + (even next to a valid tag), an empty tag
	 * array and a null listener must each raise DatabusException; any other exception type escapes
	 * the catch and fails the test.
	 */
	@Test
	public void invalidTopicTagsThrow() {
		IDataComm dataComm = databus.getDataComm();
		IDataListener listener = (tag, data) -> { };
		List<Runnable> calls = Arrays.asList(
				() -> dataComm.publishData("a/b", Arrays.asList(new PDataValue("p", "1"))),
				() -> ((IDataCommInternal) dataComm).publishData("#", new byte[0]),
				() -> dataComm.subscribeData(new String[] { "ok", "+" }, listener),
				() -> dataComm.subscribeData(new String[0], listener),
				() -> dataComm.subscribeData(new String[] { "ok" }, null));
		for (Runnable call : calls) {
			try {
				call.run();
				fail("no DatabusException");
			} catch (DatabusException e) {
				// expected
			}
		}
		// Removes the listener in case the call with ok and + registered it for ok before
		// rejecting +, so nothing is left behind on the shared databus.
		dataComm.unsubscribeData(listener);
	}

	@Test
	public void edgeDataReachesTagAndCatchAllListenersUntilUnsubscribed() throws Exception {
		IEdgeDataComm edgeDataComm = databus.getEdgeDataComm();
		BlockingQueue<EdgeDataList> tagged = new LinkedBlockingQueue<EdgeDataList>();
		BlockingQueue<String> all = new LinkedBlockingQueue<String>();
		IEdgeDataListener tagListener = (tag, data) -> tagged.add(data);
		IEdgeDataListener allListener = (tag, data) -> all.add(tag);
		edgeDataComm.subscribeData(new String[] { "pressure" }, tagListener);
		edgeDataComm.subscribeAllData(allListener);

		EdgeDataList data = EdgeDataList.newBuilder().addEdgeData(EdgeData.newBuilder().setAddress("p1").setValue("1.5"))
				.addEdgeData(EdgeData.newBuilder().setAddress("p2").setValue("2")).build();
		edgeDataComm.publishData("pressure", data);
		// EdgeDataList is a protobuf message, whose equals compares field values, so the list the
		// listener gets passes when its contents match the published one.
		assertEquals(data, tagged.poll(5, TimeUnit.SECONDS));
		assertEquals("pressure", all.poll(5, TimeUnit.SECONDS));

		edgeDataComm.unsubscribeData(tagListener);
		edgeDataComm.publishData("pressure", data);
		assertEquals("pressure", all.poll(5, TimeUnit.SECONDS));
		assertNull(tagged.poll(500, TimeUnit.MILLISECONDS));
		edgeDataComm.unsubscribeData(allListener);
	}

	/**
	 * Joins address=value pairs with commas, adding a comma only once the text is non-empty; for
	 * t1/20.5 and t2/21 it gives t1=20.5,t2=21.
	 */
	private static String describe(List<PDataValue> data) {
		StringBuilder text = new StringBuilder();
		for (PDataValue value : data) {
			text.append(text.length() == 0 ? "" : ",").append(value.getAddress()).append('=').append(value.getValue());
		}
		return text.toString();
	}
}
