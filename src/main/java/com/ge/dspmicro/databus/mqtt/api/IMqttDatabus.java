package com.ge.dspmicro.databus.mqtt.api;

import com.ge.dspmicro.databus.api.common.IDatabus;

/**
 * OSGi service interface of the MQTT implementation of the Databus
 */
public interface IMqttDatabus extends IDatabus {
}
