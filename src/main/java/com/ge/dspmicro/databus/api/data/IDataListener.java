package com.ge.dspmicro.databus.api.data;

import com.ge.dspmicro.databus.api.data.internal.IBaseDataListener;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;

/**
 * Listener for lists of PDataValue
 */
public interface IDataListener extends IBaseDataListener {

	/**
	 * @param topicTag topic name the data arrived on
	 * @param data deserialized data
	 */
	void dataReceived(String topicTag, List<PDataValue> data);
}
