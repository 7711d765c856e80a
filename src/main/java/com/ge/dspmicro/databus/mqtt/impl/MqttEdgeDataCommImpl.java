/*
 * Carries EdgeDataList values over the MQTT databus under the edge-data topic root. Publishing
 * turns a list into bytes with toByteArray, and receiving parses bytes back with parseFrom and
 * passes the result to IEdgeDataListener.dataReceived. The typed public methods delegate to
 * AbstractDataCommImpl, while this class supplies the root topic, the serialization and the
 * listener call. Building it with a databus registers it as that databus's edge-data handler, and
 * destroy removes the registration.
 */
package com.ge.dspmicro.databus.mqtt.impl;

import com.ge.dspmicro.databus.api.common.IDatabus;
import com.ge.dspmicro.databus.api.data.IEdgeDataComm;
import com.ge.dspmicro.databus.api.data.IEdgeDataListener;
import com.ge.dspmicro.databus.api.data.internal.IBaseDataListener;
import com.ge.dspmicro.databus.api.data.internal.IDataCommInternal;
import com.ge.predixmachine.datamodel.datacomm.EdgeDataList;

public class MqttEdgeDataCommImpl extends AbstractDataCommImpl implements IEdgeDataComm, IDataCommInternal {


    public MqttEdgeDataCommImpl() {
    }
    
    /**
     * setEdgeDataCommHandler just assigns, so the newest registered instance replaces any earlier
     * one as the receiver of edge messages.
     */
    public MqttEdgeDataCommImpl(IDatabus databus) {
    	super(databus);
    	// Register with the databus so incoming edge data is dispatched here
        super.databus.setEdgeDataCommHandler(this);
    }

    /**
     * Once the handler is cleared, the databus's messageArrived drops edge-data messages with only
     * a debug log.
     */
    @Override
    public void destroy() {
        if (databus != null)
            super.databus.setEdgeDataCommHandler(null);
    }

    public String getRootTopicString() {
        return MqttDatabusConstants.EDGE_DATA_TOPIC_ROOT;
    }

    /**
     * Data that is not an EdgeDataList fails here with ClassCastException.
     */
    protected byte[] serializeData(String topicTag, Object data) throws Exception {
    	return ((EdgeDataList)data).toByteArray();
    }

    protected EdgeDataList deserializeData(byte[] data) throws Exception {
       return EdgeDataList.parseFrom(data);
    }

    /**
     * The casts assume the listener was registered through the IEdgeDataListener subscribe methods
     * below.
     */
    protected void messageArrived(IBaseDataListener listener, String topicTag, Object deserializedData) {
    	((IEdgeDataListener) listener).dataReceived(topicTag, (EdgeDataList) deserializedData);
    }

	public void publishData(String topicTag, EdgeDataList data) {
		super.publishDataList(topicTag, data);
	}

	public void subscribeData(String[] topicTags, IEdgeDataListener listener) {
		super.subscribeData(topicTags, listener);
	}

	public void subscribeAllData(IEdgeDataListener listener) {
		super.subscribeAllData(listener);
	}

	public void unsubscribeData(IEdgeDataListener listener) {
		super.unsubscribeData(listener);
	}
	
}
