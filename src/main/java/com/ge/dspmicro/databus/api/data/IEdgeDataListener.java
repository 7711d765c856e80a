package com.ge.dspmicro.databus.api.data;

import com.ge.dspmicro.databus.api.data.internal.IBaseDataListener;
import com.ge.predixmachine.datamodel.datacomm.EdgeDataList;

/**
 * Listener for EdgeDataList messages
 */
public interface IEdgeDataListener extends IBaseDataListener {

	/**
	 * @param topicTag topic name the data arrived on
	 * @param data deserialized data
	 */
	void dataReceived(String topicTag, EdgeDataList data);
}
