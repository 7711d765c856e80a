/*
 * Connects an application to an MQTT broker and routes each incoming message to one of two data
 * handlers by topic prefix. Construction loads a properties resource from the class path and
 * checks that the app id and broker URL are set. When no client id is set, it generates one and
 * appends it to the file. The broker client is built on the first getMqttClient call, which
 * creates the client and its options and then connects and blocks; later calls reconnect only when
 * disconnected. The client calls back into this object: connectionLost retries until a connect
 * succeeds and then has the handlers resubscribe, while messageArrived dispatches by topic.
 * destroy clears the active flag before disconnecting, so a connection lost during shutdown is not
 * retried.
 */
package com.ge.dspmicro.databus.mqtt.impl;

import com.ge.dspmicro.databus.api.common.DatabusException;
import com.ge.dspmicro.databus.api.common.IDatabus;
import com.ge.dspmicro.databus.api.data.IDataComm;
import com.ge.dspmicro.databus.api.data.IEdgeDataComm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.net.SocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttDatabusImpl implements IDatabus, MqttDatabusConstants, MqttCallback {

    private static Logger _logger = LoggerFactory.getLogger(MqttDatabusImpl.class);
    private static MqttDatabusResources _resources = MqttDatabusResources.getInstance();

    /**
     * Used for every connection; a clean session means the broker keeps nothing for this client
     * between connections.
     */
    protected static final boolean DEFAULT_CLEAN_SESSION = true;
    /**
     * Milliseconds between the reconnect attempts made after a lost connection.
     */
    protected static final long DEFAULT_RECONNECT_DELAY = 5000;

    protected String appId;
    protected String mqttBrokerUrl;
    protected String mqttClientId;
    /**
     * Only applied to the connect options when the broker URL starts with "ssl:"; the one-argument
     * constructor leaves it null.
     */
    protected SocketFactory socketFactory;

    private MqttAsyncClient mqttClient;
    private MqttConnectOptions mqttConnectOptions;
    /**
     * In-memory persistence means in-flight message state does not survive a process restart.
     */
    private MemoryPersistence mqttPersistence = new MemoryPersistence();
    private MqttEdgeDataCommImpl edgeDataCommHandler;
    private MqttDataCommImpl dataCommHandler;
    /**
     * Set true by the configuring constructor and false by destroy; connectionLost keeps retrying
     * only while it is true.
     */
    protected boolean active;

    /**
     * Leaves every connection field unset and active false, so a subclass must fill appId,
     * mqttBrokerUrl, mqttClientId and socketFactory and set active itself, as
     * MqttDatabusService.activate does.
     */
    protected MqttDatabusImpl() {
    }

    public MqttDatabusImpl(String configFileName) {
        this(configFileName, null);
    }

    /**
     * Loads and checks the configuration before storing the factory, so a missing value throws
     * DatabusException out of the constructor; no broker connection is made here.
     */
    public MqttDatabusImpl(String configFileName, SocketFactory socketFactory) {
        Properties databusProps = loadConfigFile(configFileName);
        initDatabus(databusProps);
        this.socketFactory = socketFactory;
        active = true;
    }

    /**
     * Fails with DatabusException on a null or empty name or on any read error; a missing client
     * id is generated and returned inside the properties.
     */
    private static Properties loadConfigFile(String configFileName) {

        if ((configFileName == null) || configFileName.isEmpty()) {
            String message = _resources.getString("MqttDatabusImpl.config.file.name.missing");
            _logger.error(message);
            throw new DatabusException(message);
        }

        // getClassLoader returns null for a class loaded by the bootstrap loader, hence the
        // fallback to the system class loader.
        URL configFileURL = (MqttDatabusImpl.class.getClassLoader() != null) ? MqttDatabusImpl.class.getClassLoader().getResource(configFileName) : ClassLoader.getSystemClassLoader().getResource(configFileName);
        if (_logger.isDebugEnabled())
            _logger.debug("configFileURL = " + configFileURL);
        Properties databusProps = new Properties();
        // Any failure while opening or parsing, including a null URL for a resource that was not
        // found, is caught below and rethrown as the read-error DatabusException with the cause
        // attached.
        try (InputStream inputStream = configFileURL.openStream()) {
            if (inputStream == null) {
                String message = _resources.getString("MqttDatabusImpl.config.file.not.found", configFileName);
                _logger.error(message);
                throw new DatabusException(message);
            }
            databusProps.load(inputStream);
        } catch (Exception e) {
            String message = _resources.getString("MqttDatabusImpl.config.file.read.error", configFileName);
            _logger.error(message, e);
            throw new DatabusException(message, e);
        }

        // Example: a file with no client id key, or with the key set to nothing, gets a generated
        // id, and that id is put into the returned properties so initDatabus reads it like a
        // configured one.
        String mqttClientId = databusProps.getProperty(PROPKEY_CLIENT_ID);
        if (mqttClientId == null || mqttClientId.isEmpty()) {
            mqttClientId = generateAndPersistClientId(configFileURL);
            databusProps.put(PROPKEY_CLIENT_ID, mqttClientId);
        }
        return databusProps;

    }

    /**
     * Returns the new id whether or not the file could be updated; only a malformed URI throws,
     * while a resource that is not a plain file or a failed write just means a fresh id on the
     * next start.
     */
    private static String generateAndPersistClientId(URL configFileURL) {
    	
    	File configFile;
    	try {
			configFile = new File(configFileURL.toURI());
		} catch (URISyntaxException e) {
            String message = _resources.getString("MqttDatabusImpl.config.file.read.error", configFileURL);
            _logger.error(message, e);
            throw new DatabusException(message, e);
		} catch (IllegalArgumentException e) {
            // A resource inside an archive or bundle is no plain file. Like a failed write, that
            // isn't fatal, and a new id is generated on the next start.
            _logger.warn(_resources.getString("MqttDatabusImpl.config.file.update.error", configFileURL), e);
            return MqttAsyncClient.generateClientId();
		}
    		
    
        String clientId = MqttAsyncClient.generateClientId();
        // FileWriter in append mode keeps the existing properties; the leading newLine keeps the
        // new key off the end of a last line that has no line terminator.
        try (BufferedWriter out = new BufferedWriter(new FileWriter(configFile, true))) {
            out.newLine();
            out.append("#");
            out.newLine();
            // Lines starting with '#' are comments to Properties.load, so this stamp has no effect
            // on the loaded values.
            out.append("# Generated by MQTT Databus on " + new SimpleDateFormat().format(new Date()));
            out.newLine();
            out.append("#");
            out.newLine();
            // Written as key=value so that loadConfigFile finds this id on the next start and does
            // not generate another.
            out.append(PROPKEY_CLIENT_ID + "=" + clientId);
            out.newLine();
            out.flush();
        } catch (IOException e) {
            String msg = _resources.getString("MqttDatabusImpl.config.file.update.error", configFile.getName());
            _logger.warn(msg, e);
            // A failure to update the config file isn't fatal, so no exception is thrown
        }
        return clientId;

    }

    /**
     * The client id is not checked here because loadConfigFile has already made sure it is set;
     * the app id and broker URL must be non-empty or DatabusException is thrown.
     */
    private void initDatabus(Properties properties) {

        if ((properties == null) || properties.isEmpty()) {
            String message = _resources.getString("General.param.missing", "properties");
            _logger.error(message);
            throw new DatabusException(message);
        }

        mqttClientId = properties.getProperty(PROPKEY_CLIENT_ID);

        appId = properties.getProperty(PROPKEY_APP_ID);
        if ((appId == null) || appId.isEmpty()) {
            String message = _resources.getString("MqttDatabusImpl.app.id.missing");
            _logger.error(message);
            throw new DatabusException(message);
        }

        mqttBrokerUrl = properties.getProperty(PROPKEY_CONN_URL);
        if ((mqttBrokerUrl == null) || mqttBrokerUrl.isEmpty()) {
            String message = _resources.getString("MqttDatabusImpl.mqtt.broker.url.missing");
            _logger.error(message);
            throw new DatabusException(message);
        }
    }

    /**
     * Creating the handler registers it with this databus through its constructor, so later calls
     * return the same instance.
     */
    @Override
    public IEdgeDataComm getEdgeDataComm() {
        if (edgeDataCommHandler == null) {
            edgeDataCommHandler = new MqttEdgeDataCommImpl(this);
        }
        return edgeDataCommHandler;
    }

    @Override
    public IDataComm getDataComm() {
        if (dataCommHandler == null) {
            dataCommHandler = new MqttDataCommImpl(this);
        }
        return dataCommHandler;
    }

    /**
     * Clearing active first makes the connectionLost call caused by the disconnect return at once,
     * and it ends a running retry loop after its current attempt.
     */
    @Override
    public void destroy() {
        active = false;
        destroyBroker();
    }

    /**
     * Connection failures surface as DatabusException from connectToBroker; a normal return means
     * the client has just connected or was connected when checked.
     */
    public MqttAsyncClient getMqttClient() {
        if (mqttClient == null)
            setupMqttClient();
        else if (!mqttClient.isConnected())
            connectToBroker();
        return mqttClient;
    }

    /*
     * Registers the handler that incoming messages on the edge data topics
     * are dispatched to.
     */
    public void setEdgeDataCommHandler(MqttEdgeDataCommImpl handler) {
        edgeDataCommHandler = handler;
    }

    /*
     * Registers the handler that incoming messages on the data topics are
     * dispatched to.
     */
    public void setDataCommHandler(MqttDataCommImpl handler) {
        dataCommHandler = handler;
    }

    /**
     * The callback is set when the client is created, before the first connect, and the options
     * must exist before connectToBroker passes them to connect.
     */
    private void setupMqttClient() {

        createMqttClient();
        setupMqttConnectOptions();
        connectToBroker();

    }

    private void createMqttClient() {

        try {
            mqttClient = new MqttAsyncClient(mqttBrokerUrl, mqttClientId, mqttPersistence);
            mqttClient.setCallback(this);
            if (_logger.isDebugEnabled()) {
                _logger.debug(_resources.getString("MqttDatabusImpl.create.mqtt.client.success"));
            }
        } catch (Exception e) {
            String msg = _resources.getString("MqttDatabusImpl.create.mqtt.client.failed");
            _logger.error(msg, e);
            throw new DatabusException(msg, e);
        }

    }

    private void setupMqttConnectOptions() {

        mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setCleanSession(DEFAULT_CLEAN_SESSION);
        // Other URL schemes keep the client's default socket factory.
        if (mqttBrokerUrl.startsWith("ssl:")) {
            mqttConnectOptions.setSocketFactory(socketFactory);
        }
        if (_logger.isDebugEnabled())
            _logger.debug(String.format("MQTT connection options: %s", mqttConnectOptions.toString()));
    }

    private void connectToBroker() {

        // Runs the connect with this code's own permissions under a security manager, so callers
        // further up the stack need no socket permissions of their own.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
        	
        try {
            // waitForCompletion blocks until the connect has finished or failed; a failure throws
            // and is caught below.
            mqttClient.connect(mqttConnectOptions).waitForCompletion();
            // Also covers a completed connect that did not leave the client connected; this
            // exception and every other one are rewrapped below, so callers always get a
            // DatabusException with the connect-failed message.
            if (!mqttClient.isConnected()) {
                String msg = _resources.getString("MqttDatabusImpl.connect.failed", mqttBrokerUrl);
                _logger.error(msg);
                throw new DatabusException(msg);
            }
            _logger.info(_resources.getString("MqttDatabusImpl.connect.success", mqttBrokerUrl));
        } catch (Exception e) {
            String msg = _resources.getString("MqttDatabusImpl.connect.failed", mqttBrokerUrl);
            _logger.error(msg, e);
            throw new DatabusException(msg, e);
        }
        
        return null;
        
            }
        });

    }

    /**
     * Whenever a client exists, the reference is cleared so the next getMqttClient builds a new
     * client; a failed disconnect is only logged as a warning.
     */
    protected void destroyBroker() {

        if (mqttClient != null) {
            if (mqttClient.isConnected()) {
                try {
                    mqttClient.disconnect().waitForCompletion();
                    mqttClient.close();
                    _logger.info(_resources.getString("MqttDatabusImpl.disconnect.success", mqttBrokerUrl));
                } catch (Exception e) {
                    String msg = _resources.getString("MqttDatabusImpl.disconnect.failed", mqttBrokerUrl);
                    _logger.warn(msg, e);
                    // no throw
                } finally {
                    mqttClient = null;
                }
            } else {
                mqttClient = null;
            }
        }

    }

    /**
     * Runs on the client's callback thread and blocks there while reconnecting. A failed attempt
     * is repeated after DEFAULT_RECONNECT_DELAY until one succeeds or the databus is destroyed.
     * The clean session has dropped every subscription, so the handlers then subscribe again.
     */
    @Override
    public void connectionLost(Throwable cause) {
    	// If connection is lost when shutting down we ignore it
    	if (!active)
    		return;
    	// Retry the connection
        _logger.warn(_resources.getString("MqttDatabusImpl.connection.lost", mqttBrokerUrl), cause);
        // If destroy has nulled mqttClient in the meantime, the resulting NullPointerException
        // lands in the catch, and the loop then ends because destroy cleared active first.
        while (active) {
            try {
                // Another thread's getMqttClient may have reconnected already
                if (!mqttClient.isConnected())
                    connectToBroker();
                if (dataCommHandler != null)
                    dataCommHandler.resubscribe(mqttClient);
                if (edgeDataCommHandler != null)
                    edgeDataCommHandler.resubscribe(mqttClient);
                return;
            } catch (Exception e) {
                // connectToBroker has logged the failure. After destroy, active is false and the
                // loop ends.
                try {
                    Thread.sleep(DEFAULT_RECONNECT_DELAY);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag for the thread's owner and stops retrying.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        if (_logger.isDebugEnabled())
            _logger.debug(_resources.getString("MqttDatabusImpl.data.received", topic, new String(message.getPayload())));
        // Routing is by topic prefix
        if (topic.startsWith(DATA_TOPIC_ROOT)) {
            if (dataCommHandler == null) {
                if (_logger.isDebugEnabled())
                    _logger.debug("No data handler configured to handle the data.");
                return;
            }
            dataCommHandler.messageArrived(topic, message);
        } else if (topic.startsWith(EDGE_DATA_TOPIC_ROOT)) {
            if (edgeDataCommHandler == null) {
                if (_logger.isDebugEnabled())
                    _logger.debug("No edge data handler configured to handle the data.");
                return;
            }
            edgeDataCommHandler.messageArrived(topic, message);
        } else {
            _logger.warn(_resources.getString("MqttDatabusImpl.unrecognized.topic", topic, message.toString()));
        }
    }

    /**
     * Publish completion is not tracked by the databus.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // do nothing
    }

}
