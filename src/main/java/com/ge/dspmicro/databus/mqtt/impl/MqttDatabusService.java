/*
 * Runs the databus as an OSGi declarative-services component that only starts when a configuration
 * exists. Instead of reading a properties file, activate takes the client id, app id and broker
 * URL from the component configuration. When no client id is set, it generates one and writes it
 * back through Configuration Admin, and for "ssl:" URLs it builds the socket factory from the SSL
 * context service. The three references are bound before activate runs, deactivate disconnects
 * through the inherited destroy, and the broker connection is still made by the inherited
 * getMqttClient.
 */
package com.ge.dspmicro.databus.mqtt.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.databus.api.common.DatabusException;
import com.ge.dspmicro.databus.mqtt.api.IMqttDatabus;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.metatype.MetaConfigurable;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.io.IOException;
import java.util.Dictionary;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = "com.ge.dspmicro.databus.mqtt", provide = { IMqttDatabus.class }, designate = MqttDatabusService.Configuration.class, configurationPolicy = ConfigurationPolicy.require)
public class MqttDatabusService extends MqttDatabusImpl implements IMqttDatabus, MqttCallback, MqttDatabusConstants {

    private static Logger _logger = LoggerFactory.getLogger(MqttDatabusService.class);
    private static MqttDatabusResources _resources = MqttDatabusResources.getInstance();

	private ConfigurationAdmin configAdmin;
	private ISecurityUtils securityUtils;
	private ISSLContextFactoryService sslContextFactory;

	public MqttDatabusService() {
	}
    
    @Activate
	public void activate(ComponentContext ctx) {
    	
		// The configuration is bound to this bundle's location before its values are read.
		securityUtils.bindConfigurationToBundle("com.ge.dspmicro.databus.mqtt", ctx.getBundleContext().getBundle().getLocation());		
		Configuration config = MetaConfigurable.createConfigurable(Configuration.class, ctx.getProperties(), true);

		mqttClientId = config.clientId();
		appId = config.appId();
        mqttBrokerUrl = config.connUrl();
        
        // The client id defaults to an empty string, so a configuration without one gets a
        // generated id; writing it back lets later activations reuse the same id.
        if ((mqttClientId == null) || (mqttClientId.length() == 0))
        	generateAndPersistClientId();

        // Only "ssl:" URLs use the SSL context service; setupMqttConnectOptions applies the
        // factory under the same prefix test.
        if (mqttBrokerUrl.startsWith("ssl:"))
        	socketFactory = sslContextFactory.createClientSSLContext().getSocketFactory();
        
        // Set last, so if any earlier step throws, active stays false.
        active = true;
        
	}
	
	@Deactivate
	public void deactivate(ComponentContext ctx) {
		destroy();
	}
	
	// Unlike the file-based variant, failing to store the generated id is fatal here and throws
	// DatabusException.
	private void generateAndPersistClientId() {
		
		mqttClientId = MqttAsyncClient.generateClientId();
		try {
			org.osgi.service.cm.Configuration config = configAdmin.getConfiguration("com.ge.dspmicro.databus.mqtt");
			Dictionary<String, Object> configProps = config.getProperties();
			configProps.put(PROPKEY_CLIENT_ID, mqttClientId);
			config.update(configProps);
		} catch (IOException e) {
            String msg = _resources.getString("MqttDatabusService.write.client.id.failed", mqttClientId);
            _logger.error(msg, e);
            throw new DatabusException(msg, e);
		}

	}
	
	@Reference
	public void setConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}
	
	// Each unset method clears the matching field when its service goes away.
	public void unsetConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = null;
	}

	@Reference
	public void setSecurityUtils(ISecurityUtils securityUtils) {
		this.securityUtils = securityUtils;
	}
	
	public void unsetSecurityUtils(ISecurityUtils securityUtils) {
		this.securityUtils = null;
	}

	@Reference
	public void setSSLContext(ISSLContextFactoryService sslContextFactory) {
		this.sslContextFactory = sslContextFactory;
	}
	
	public void unsetSSLContext(ISSLContextFactoryService sslcf) {
		this.sslContextFactory = null;
	}

	// Property ids are the same constants the file-based constructor reads, so both variants use
	// the same keys; the app id and connection URL are marked required.
	@Meta.OCD(
		name="%component.name",
		localization = "OSGI-INF/l10n/bundle" )
	interface Configuration { 
		
        @Meta.AD( id=PROPKEY_CLIENT_ID, deflt="", required=false, name="%clientId.name", description="%clientId.description")
        public String clientId();

        @Meta.AD( id=PROPKEY_APP_ID, deflt="", required=true, name="%appId.name", description="%appId.description")
        public String appId();
        
        @Meta.AD( id=PROPKEY_CONN_URL, deflt="", required=true, name="%connectionUrl.name", description="%connectionUrl.description")
        public String connUrl();
        
	}
}
