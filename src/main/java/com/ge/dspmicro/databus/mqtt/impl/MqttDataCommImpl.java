package com.ge.dspmicro.databus.mqtt.impl;

import com.ge.dspmicro.databus.api.common.IDatabus;
import com.ge.dspmicro.databus.api.data.IDataComm;
import com.ge.dspmicro.databus.api.data.IDataListener;
import com.ge.dspmicro.databus.api.data.internal.IBaseDataListener;
import com.ge.dspmicro.databus.api.data.internal.IDataCommInternal;
import com.ge.dspmicro.machinegateway.types.PDataUtil;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.io.ByteArrayInputStream;
import java.util.List;

/**
 * MQTT implementation of the IDataComm interface for PDataValue transport
 */
public class MqttDataCommImpl extends AbstractDataCommImpl implements IDataComm, IDataCommInternal {

	/**
	 * No operation default constructor
	 * @see AbstractDataCommImpl#AbstractDataCommImpl()
	 */
	public MqttDataCommImpl() {
		super();
	}

	/**
	 * Constructor otherwise the same as the default constructor, except accepts IDatabus pointer
	 *
	 * @param databus IDatabus interface of the Databus instance
	 * @see AbstractDataCommImpl#AbstractDataCommImpl(IDatabus)
	 */
	public MqttDataCommImpl(IDatabus databus) {
		super(databus);
		// This registers the instance as the databus's data handler. destroy() clears that
		// registration.
		super.databus.setDataCommHandler(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void destroy() {
		// The no-arg constructor leaves databus null, so destroy() must handle that case.
		if (databus != null) {
			databus.setDataCommHandler(null);
		}
	}

	/**
	 * @return "data/" as the data dissemination topic root
	 */
	@Override
	public String getRootTopicString() {
		return MqttDatabusConstants.DATA_TOPIC_ROOT;
	}

	/**
	 * Serialize the data object into a byte[] to be used as the payload for an MQTT message
	 * 
	 * This uses PDataUtil to operate on a list of PDataValues
	 * 
	 * @param topicTag topic name
	 * @param dataList list of PData values
	 * @return serialized byte array
	 * @throws Exception exception from serialization operation
	 */
	@Override
	protected byte[] serializeData(String topicTag, Object dataList) throws Exception {

		// The cast only checks that the object is a List; its elements are not checked here. A
		// wrong type throws here, and publishDataList wraps that in a DatabusException.
		return PDataUtil.serializeDataValue((List<PDataValue>) dataList);
	}

	/**
	 * Deserialize the byte[] from an MQTT message payload back into a list of PDataValues
	 * 
	 * This uses PDataUtil to operate on a list of PDataValues
	 * 
	 * @param data serialized byte array
	 * @return deserialized data object
	 * @throws Exception exception from deserialization operation
	 */
	@Override
	protected List<PDataValue> deserializeData(byte[] data) throws Exception {

		// The payload array is only read through a stream.
		return PDataUtil.deserializeDataValue(new ByteArrayInputStream(data));
	}

	/**
	 * Call a data listener's dataReceived API with the strongly types arguments based on the implementation
	 * 
	 * @param listener IBaseDataListener listener to be called back 
	 * @param topicTag topic name
	 * @param deserializedData deserialized data object
	 */
	@Override
	protected void messageArrived(IBaseDataListener listener, String topicTag, Object deserializedData) {
		((IDataListener) listener).dataReceived(topicTag, (List<PDataValue>) deserializedData);
	}


	/**
	 * Publish a data object through the data communication link
	 * 
	 * @param topicTag topic name
	 * @param dataList data object to be serialized and published.  Return immediately if this is null
	 */
	public void publishData(String topicTag, List<PDataValue> dataList) {
		// The List argument selects this overload over the inherited byte[] publishData, which
		// sends raw bytes without serializing.
		super.publishDataList(topicTag, dataList);
	}

	/**
	 * Subscribe a listener to a topic
	 * 
	 * @param topicTags list of topics the listener wants to subscribe to
	 * @param listener listener to receive data for a given topic
	 */
	public void subscribeData(String[] topicTags, IDataListener listener) {
		// The IDataListener parameter type ensures the cast in messageArrived succeeds for
		// listeners added through this method.
		super.subscribeData(topicTags, listener);
	}

	/**
	 * Subscribe a listener to all topics
	 * 
	 * @param listener listener to receive data for all topics
	 */
	public void subscribeAllData(IDataListener listener) {
		super.subscribeAllData(listener);
	}

	/**
	 * Unsubscribe a listener from receiving all updates for all topics for the data communication link
	 * 
	 * @param listener previously registered IDataListener to be removed from the data communication link
	 */
	public void unsubscribeData(IDataListener listener) {
		super.unsubscribeData(listener);
	}
}
