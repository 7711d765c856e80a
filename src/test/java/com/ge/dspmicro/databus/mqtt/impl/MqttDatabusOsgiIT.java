/*
 * Starts an embedded OSGi framework from the files under target/felix, with its own cache and a
 * copy of the shipped .cfg that points at an embedded broker, and checks the databus components
 * from start to stop. The service is looked up by name and used through reflection and a dynamic
 * proxy, because the bundle's classes are loaded separately from this test's copies. The test
 * waits for the generated client id to show up in the .cfg, retries an edge data round trip while
 * that update restarts the components, and finally checks that stopping the framework disconnects
 * the client.
 */
package com.ge.dspmicro.databus.mqtt.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ge.predixmachine.datamodel.datacomm.EdgeData;
import com.ge.predixmachine.datamodel.datacomm.EdgeDataList;

import java.lang.reflect.Proxy;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The Felix assembled under target/felix, with its bundles and its .cfg, run in a framework
 * embedded in this test
 */
public class MqttDatabusOsgiIT {

	private static final String EDGE_DATA_COMM = "com.ge.dspmicro.databus.api.data.IEdgeDataComm";

	@Test
	public void componentsActivateFromTheCfgPersistTheClientIdCarryEdgeDataAndDisconnectOnStop() throws Exception {
		TestBroker broker = new TestBroker().start();
		Path felix = Paths.get("target/felix");
		Path work = Files.createTempDirectory(Paths.get("target"), "felix-it");
		Path cfg = Files.createDirectories(work.resolve("load")).resolve("com.ge.dspmicro.databus.mqtt.cfg");
		// Only the broker URL is changed in the copy; the shipped .cfg is only read, and
		// FileInstall watches the copy's directory instead.
		String shipped = new String(Files.readAllBytes(felix.resolve("load").resolve(cfg.getFileName())), "UTF-8");
		Files.write(cfg, shipped.replace("tcp://localhost:1883", broker.url()).getBytes("UTF-8"));

		Map<String, String> frameworkProperties = new HashMap<String, String>();
		Properties config = TestBroker.load(felix.resolve("conf/config.properties"));
		for (String name : config.stringPropertyNames()) {
			frameworkProperties.put(name, config.getProperty(name));
		}
		// Storage and the FileInstall directory are moved into the temporary work directory, so
		// runs don't share a bundle cache and the shipped files stay unchanged.
		frameworkProperties.put("org.osgi.framework.storage", work.resolve("cache").toString());
		frameworkProperties.put("felix.fileinstall.dir", cfg.getParent().toString());
		// Takes the first FrameworkFactory that ServiceLoader finds on the class path.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(frameworkProperties);
		framework.start();
		BundleContext context = framework.getBundleContext();
		List<Bundle> bundles = new ArrayList<Bundle>();
		try (DirectoryStream<Path> jars = Files.newDirectoryStream(felix.resolve("bundle"), "*.jar")) {
			for (Path jar : jars) {
				bundles.add(context.installBundle(jar.toUri().toString()));
			}
		}
		// Every bundle is installed before any is started, so each can resolve against the others
		// whatever order the directory listing gives.
		for (Bundle bundle : bundles) {
			bundle.start();
		}

		// Getting the service activates both components; activate generates the client id, which
		// FileInstall writes back into the .cfg
		context.getService(waitForService(context));
		String clientId = "";
		// Waits up to 100 times 100 ms for the id to be written back.
		for (int i = 0; i < 100 && clientId.isEmpty(); i++) {
			Thread.sleep(100);
			clientId = TestBroker.load(cfg).getProperty(MqttDatabusConstants.PROPKEY_CLIENT_ID);
		}
		assertFalse(clientId.isEmpty());

		// That configuration update restarts both components while they may be in use, so this
		// tries again until edge data makes the round trip through the service and the broker
		BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		Object tag = null;
		// Each attempt fetches the reference again, because a restarted component may register a
		// new service; an exception from a component in the middle of a restart leads to a 500 ms
		// pause and another try, up to ten attempts.
		for (int attempt = 0; attempt < 10 && tag == null; attempt++) {
			ServiceReference<?> reference = waitForService(context);
			Object edgeDataComm = context.getService(reference);
			try {
				Class<?> listenerType = reference.getBundle().loadClass("com.ge.dspmicro.databus.api.data.IEdgeDataListener");
				// The proxy answers every call by queuing its first argument, which for
				// dataReceived is the topic tag.
				Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] { listenerType }, (proxy, method, args) -> received.add(args[0]));
				edgeDataComm.getClass().getMethod("subscribeAllData", listenerType).invoke(edgeDataComm, listener);
				byte[] data = EdgeDataList.newBuilder().addEdgeData(EdgeData.newBuilder().setAddress("a").setValue("1")).build().toByteArray();
				// publishData(String, byte[]) is looked up on the implementation class, so the
				// serialized list can be sent without the bundle's own EdgeDataList class.
				edgeDataComm.getClass().getMethod("publishData", String.class, byte[].class).invoke(edgeDataComm, "osgi", data);
				tag = received.poll(2, TimeUnit.SECONDS);
			} catch (Exception e) {
				Thread.sleep(500);
			}
		}
		assertEquals("osgi", tag);
		assertTrue(broker.isConnected(clientId));

		// waitForStop gives shutdown up to 10 seconds; after that the client must leave the
		// broker's list, showing that deactivation disconnects it.
		framework.stop();
		framework.waitForStop(10000);
		assertTrue(broker.disconnects(clientId));
		broker.stop();
	}

	/**
	 * All references, because this test's class path holds other copies of the service's classes
	 */
	private static ServiceReference<?> waitForService(BundleContext context) throws Exception {
		// Polls up to 100 times, 100 ms apart, and takes the first reference found.
		for (int i = 0; i < 100; i++) {
			ServiceReference<?>[] references = context.getAllServiceReferences(EDGE_DATA_COMM, null);
			if (references != null) {
				return references[0];
			}
			Thread.sleep(100);
		}
		throw new AssertionError(EDGE_DATA_COMM + " was not registered");
	}
}
