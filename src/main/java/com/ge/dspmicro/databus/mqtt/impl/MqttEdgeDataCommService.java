/*
 * Publishes the edge-data channel as an OSGi component that needs no configuration. The databus
 * reference is bound through setDatabus before activate runs. activate registers this instance as
 * the databus's edge-data handler, and deactivate unregisters it through the inherited destroy.
 */
package com.ge.dspmicro.databus.mqtt.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.databus.api.data.IEdgeDataComm;
import com.ge.dspmicro.databus.api.data.internal.IDataCommInternal;
import com.ge.dspmicro.databus.mqtt.api.IMqttDatabus;

import org.osgi.service.component.ComponentContext;

@Component(name = MqttEdgeDataCommService.SERVICE_PID, provide = { IEdgeDataComm.class, IDataCommInternal.class }, configurationPolicy = ConfigurationPolicy.ignore )
public class MqttEdgeDataCommService extends MqttEdgeDataCommImpl implements IEdgeDataComm, IDataCommInternal {

	// Also used as the component name.
	public static final String SERVICE_PID = "com.ge.dspmicro.databus.mqtt.edgedatacomm";

	@Activate
	public void activate(ComponentContext ctx) {
    	// Register with the databus so incoming edge data is dispatched here
        super.databus.setEdgeDataCommHandler(this);
	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {
		destroy();
	}

	@Reference
	public void setDatabus(IMqttDatabus databus) {
		// The cast requires the bound service to be an MqttDatabusImpl, as MqttDatabusService is;
		// any other implementation fails here with ClassCastException.
		super.databus = (MqttDatabusImpl)databus;
	}

	public void unsetDatabus(IMqttDatabus databus) {
		// With the databus cleared, a later destroy skips unregistering because of its null check.
		super.databus = null;
	}


}
