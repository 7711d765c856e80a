package com.ge.dspmicro.databus.api.data;

import com.ge.predixmachine.datamodel.datacomm.EdgeDataList;

/**
 * Data communication link for EdgeDataList messages
 */
public interface IEdgeDataComm {

	/**
	 * @param topicTag topic name
	 * @param data data to be serialized and published
	 */
	void publishData(String topicTag, EdgeDataList data);

	/**
	 * @param topicTags topics the listener subscribes to
	 * @param listener listener to receive data for the given topics
	 */
	void subscribeData(String[] topicTags, IEdgeDataListener listener);

	/**
	 * @param listener listener to receive data for all topics
	 */
	void subscribeAllData(IEdgeDataListener listener);

	/**
	 * @param listener listener to be removed from all topics
	 */
	void unsubscribeData(IEdgeDataListener listener);
}
