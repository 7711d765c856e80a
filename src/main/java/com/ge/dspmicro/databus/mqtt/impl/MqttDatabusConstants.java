package com.ge.dspmicro.databus.mqtt.impl;

/**
 * Constants used by the MQTT implementation of the Databus
 */
public interface MqttDatabusConstants {

	/** Property key of the MQTT client ID */
	static final String PROPKEY_CLIENT_ID = "com.ge.dspmicro.databus.mqtt.client.id";

	/** Property key of the application ID */
	static final String PROPKEY_APP_ID = "com.ge.dspmicro.databus.mqtt.application.id";

	/** Property key of the MQTT server URL */
	static final String PROPKEY_CONN_URL = "com.ge.dspmicro.databus.mqtt.connection.url";

	/**
	 * \w already includes "_" and, without flags, means [a-zA-Z0-9_]. A tag is therefore always
	 * one topic level with no wildcards.
	 */
	static final String TOPIC_TAG_REGEX = "[\\w_]+";

	static final String DATA_TOPIC_ROOT = "data/";
	/**
	 * This equals "data/+", the same value getAllTopicString() builds for the data root.
	 */
	static final String ALL_DATA_TOPICS = DATA_TOPIC_ROOT + "+";

	static final String EDGE_DATA_TOPIC_ROOT = "edgeData/";
	static final String ALL_EDGE_DATA_TOPICS = EDGE_DATA_TOPIC_ROOT + "+";
}
