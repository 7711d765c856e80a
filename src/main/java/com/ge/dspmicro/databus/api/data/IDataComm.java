package com.ge.dspmicro.databus.api.data;

import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;

/**
 * Data communication link for lists of PDataValue
 */
public interface IDataComm {

	/**
	 * @param topicTag topic name
	 * @param dataList data to be serialized and published
	 */
	void publishData(String topicTag, List<PDataValue> dataList);

	/**
	 * @param topicTags topics the listener subscribes to
	 * @param listener listener to receive data for the given topics
	 */
	void subscribeData(String[] topicTags, IDataListener listener);

	/**
	 * @param listener listener to receive data for all topics
	 */
	void subscribeAllData(IDataListener listener);

	/**
	 * @param listener listener to be removed from all topics
	 */
	void unsubscribeData(IDataListener listener);
}
