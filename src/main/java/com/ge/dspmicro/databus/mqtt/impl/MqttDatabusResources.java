package com.ge.dspmicro.databus.mqtt.impl;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Messages of the MQTT Databus, read from OSGI-INF/l10n/bundle.properties
 */
public class MqttDatabusResources {

	private static final MqttDatabusResources _instance = new MqttDatabusResources();

	private final ResourceBundle bundle = ResourceBundle.getBundle("OSGI-INF.l10n.bundle", Locale.getDefault(), MqttDatabusResources.class.getClassLoader());

	private MqttDatabusResources() {
	}

	/**
	 * @return the shared instance
	 */
	public static MqttDatabusResources getInstance() {
		return _instance;
	}

	/**
	 * @param key message key
	 * @param args values for the message's placeholders
	 * @return the formatted message
	 */
	public String getString(String key, Object... args) {
		return MessageFormat.format(bundle.getString(key), args);
	}
}
