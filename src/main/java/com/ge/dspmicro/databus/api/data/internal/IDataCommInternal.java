package com.ge.dspmicro.databus.api.data.internal;

/**
 * Data communication link that publishes already serialized data
 */
public interface IDataCommInternal {

	/**
	 * Send already serialized data to all listeners of the topic
	 * 
	 * @param topicTag topic name
	 * @param serializedData serialized data object.  Nothing is sent if this is null or empty
	 */
	void publishData(String topicTag, byte[] serializedData);
}
