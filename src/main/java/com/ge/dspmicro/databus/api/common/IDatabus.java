package com.ge.dspmicro.databus.api.common;

import com.ge.dspmicro.databus.api.data.IDataComm;
import com.ge.dspmicro.databus.api.data.IEdgeDataComm;

/**
 * Databus that gives access to its data communication links
 */
public interface IDatabus {

	/**
	 * @return data communication link for lists of PDataValue
	 */
	IDataComm getDataComm();

	/**
	 * @return data communication link for EdgeDataList messages
	 */
	IEdgeDataComm getEdgeDataComm();

	/**
	 * Disconnect from the broker and release the Databus resources
	 */
	void destroy();
}
