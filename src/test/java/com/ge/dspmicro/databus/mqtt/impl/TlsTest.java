package com.ge.dspmicro.databus.mqtt.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.dspmicro.databus.api.common.DatabusException;

import io.moquette.broker.config.IConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

/**
 * An ssl:// broker URL connects through the given socket factory
 */
public class TlsTest {

	@Test
	public void sslUrlConnectsThroughTheGivenSocketFactoryOnly() throws Exception {
		File keyStore = new File(TlsTest.class.getResource("/").toURI()).toPath().resolve("broker.p12").toFile();
		// keytool rejects an alias that already exists, so a key store left by an earlier run is
		// deleted first.
		keyStore.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "broker", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keyStore.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());

		TestBroker broker = new TestBroker();
		int sslPort = TestBroker.freePort();
		broker.config.setProperty(IConfig.SSL_PORT_PROPERTY_NAME, Integer.toString(sslPort));
		broker.config.setProperty(IConfig.JKS_PATH_PROPERTY_NAME, keyStore.getPath());
		broker.config.setProperty(IConfig.KEY_STORE_TYPE, "PKCS12");
		broker.config.setProperty(IConfig.KEY_STORE_PASSWORD_PROPERTY_NAME, "secret");
		broker.config.setProperty(IConfig.KEY_MANAGER_PASSWORD_PROPERTY_NAME, "secret");
		broker.start();
		// The URL uses localhost, a name the certificate carries, so host name checks can pass.
		TestBroker.writeConfig("tls.properties", TestBroker.databusConfig("tls", "ssl://localhost:" + sslPort));

		// Without a socket factory that trusts the broker, connecting fails
		try {
			// Either construction or getMqttClient may raise it, and the test passes only on
			// DatabusException.
			new MqttDatabusImpl("tls.properties").getMqttClient();
			fail("connected to an untrusted broker");
		} catch (DatabusException e) {
			// expected
		}

		// The broker's own key store becomes the trust store, so its self-signed certificate is
		// trusted; no key managers are passed, so the client presents no certificate of its own.
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			trusted.load(in, "secret".toCharArray());
		}
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trustManagers.getTrustManagers(), null);

		MqttDatabusImpl databus = new MqttDatabusImpl("tls.properties", context.getSocketFactory());
		assertTrue(databus.getMqttClient().isConnected());
		databus.destroy();
		broker.stop();
	}
}
