package com.ge.dspmicro.databus.mqtt.impl;

import com.ge.dspmicro.databus.api.common.DatabusException;
import com.ge.dspmicro.databus.api.common.IDatabus;
import com.ge.dspmicro.databus.api.data.internal.IBaseDataListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class to handle common MQTT data communication operations
 */
public abstract class AbstractDataCommImpl {

	private static Logger _logger = LoggerFactory.getLogger(AbstractDataCommImpl.class);
	protected static final MqttDatabusResources _resources = MqttDatabusResources.getInstance();

	/**
	 * QoS 2 is MQTT exactly-once delivery. It is used for both publishing and subscribing, so the
	 * broker delivers at the lower of the two levels.
	 */
	protected static final int DEFAULT_QOS = 2;
	protected static final boolean DEFAULT_RETAINED = false;

	/** Main Databus that provides the MQTT client/connection  */
	protected MqttDatabusImpl databus;
	/** Map of topic name to list of listeners that will receive data for the given topic */
	protected ConcurrentHashMap<String, List<IBaseDataListener>> listenerMap;
	/** Special list of listeners that will receive data for all topics */
	protected List<IBaseDataListener> catchAllListeners;

	/**
	 * No operation default constructor, which is used to initialize the internal references.
	 */
	public AbstractDataCommImpl() {
		// The per-topic lists and the catch-all list are copied on write, so the client's callback
		// thread copies them safely while other threads subscribe or unsubscribe.
		listenerMap = new ConcurrentHashMap<String, List<IBaseDataListener>>();
		catchAllListeners = new CopyOnWriteArrayList<IBaseDataListener>();
	}

	/**
	 * Constructor to create a link for data communication.  The data communication is directly initialized against the passed in Databus instance.
	 * 
	 * @param databus IDatabus interface of the Databus instance
	 */
	public AbstractDataCommImpl(IDatabus databus) {

		// The no-arg constructor creates the listener collections. The null check below throws
		// before any databus is set.
		this();

		if (databus == null) {
			String message = _resources.getString("General.param.missing", "databus");
			_logger.error(message);
			throw new DatabusException(message);
		}

		// Any IDatabus that is not an MqttDatabusImpl fails here with a ClassCastException.
		this.databus = (MqttDatabusImpl) databus;
	}

	/**
	 * Destroy method for implementation to perform clean-up operations.  Mainly to cleanup references to the Databus handler implementation.
	 */
	public abstract void destroy();

	/**
	 * Return the root topic string for the particular implementation that extends from the abstract data communication implementation. 
	 * Ex. "data/" for sending data between applications
	 * 
	 * @return root topic string
	 */
	abstract protected String getRootTopicString();

	/**
	 * Serialize the data object into a byte[] to be used as the payload for an MQTT message
	 * 
	 * @param topicTag topic name
	 * @param data data object to be serialized
	 * @return serialized byte array
	 * @throws Exception exception from serialization operation
	 */
	abstract protected byte[] serializeData(String topicTag, Object data) throws Exception;

	/**
	 * Deserialize the byte[] from an MQTT message payload back into a data object
	 * 
	 * @param data serialized byte array
	 * @return deserialized data object
	 * @throws Exception exception from deserialization operation
	 */
	abstract protected Object deserializeData(byte[] data) throws Exception;

	/**
	 * Call a data listener's dataReceived API with the strongly types arguments based on the implementation
	 * 
	 * @param listener IBaseDataListener listener to be called back 
	 * @param topicTag topic name
	 * @param deserializedData deserialized data object
	 */
	abstract protected void messageArrived(IBaseDataListener listener, String topicTag, Object deserializedData);

	/**
	 * @return The topic string used when subscribing to all topics
	 */
	protected String getAllTopicString() {
		// "+" is the MQTT single-level wildcard. For root "data/" it matches "data/MyTopic" but
		// not "data/a/b", which is enough because a valid tag never contains "/".
		return getRootTopicString() + "+";
	}

	/**
	 * Validate that the topic name only consists of characters allowed by the Databus.  
	 * Currently, that is defined as alpha-numeric + underscore.
	 * 
	 * @param tag input topic name
	 * @return true if the topic matches allowed patterns
	 */
	protected boolean validateTopicTag(String tag) {
		if (tag == null) {
			return false;
		}
		// matches() must cover the whole string. An empty tag fails, and so does any tag with "/",
		// "+" or "#".
		return tag.matches(MqttDatabusConstants.TOPIC_TAG_REGEX);
	}

	/**
	 * Convert MQTT topic string to Databus topic name by removing the root topic from the topic string.
	 * Ex. root topic "data/" + topic name "MyTopic" will be converted to "MyTopic"
	 * 
	 * @param topic MQTT topic string
	 * @return Databus topic name
	 */
	protected String convertTopicNameToTag(String topic) {
		// This assumes the topic starts with the root and does not check it. For example,
		// "data/MyTopic" minus the 5 characters of "data/" gives "MyTopic".
		return topic.substring(getRootTopicString().length());
	}

	/**
	 * Send already serialized data to MQTT server to disseminate onto all listeners of the topic
	 * 
	 * @param topicTag topic name
	 * @param serializedData serialized data object.  Return immediately if this is null or empty
	 */
	public void publishData(String topicTag, byte[] serializedData) {

		// The tag is checked before the payload, so an invalid tag throws even when there is no
		// data to send.
		if (!validateTopicTag(topicTag)) {
			String msg = _resources.getString("MqttDataCommImpl.topic.tag.invalid", topicTag);
			_logger.error(msg);
			throw new DatabusException(msg);
		}

		// Missing or empty payloads are logged at info and dropped without an exception.
		if (serializedData == null || serializedData.length == 0) {
			String msg = _resources.getString("MqttDataCommImpl.data.missing");
			_logger.info(msg);
			return;
		}

		// Publish the already serialized data
		sendData(topicTag, serializedData);
	}

	/**
	 * Publish a data object through the data communication link
	 * 
	 * @param topicTag topic name
	 * @param data data object to be serialized and published.  Return immediately if this is null
	 */
	public void publishDataList(String topicTag, Object data) {

		if (!validateTopicTag(topicTag)) {
			String msg = _resources.getString("MqttDataCommImpl.topic.tag.invalid", topicTag);
			_logger.error(msg);
			throw new DatabusException(msg);
		}

		if (data == null) {
			String msg = _resources.getString("MqttDataCommImpl.data.missing");
			_logger.info(msg);
			return;
		}

		// Let sub-classes serialize the data
		byte[] serializedData;
		try {
			serializedData = serializeData(topicTag, data);
		} catch (Exception e) {
			String msg = _resources.getString("MqttDataCommImpl.serialize.failed", topicTag);
			_logger.error(msg, e);
			// Any serializer failure, including a bad cast in a subclass, reaches the caller as a
			// DatabusException that keeps the cause.
			throw new DatabusException(msg, e);
		}

		// Send the serialized data
		sendData(topicTag, serializedData);
	}

	/**
	 * Actual send data method used by publish data calls
	 */
	protected void sendData(final String topicTag, byte[] data) {

		// Create and publish the MQTT message
		final MqttMessage message = new MqttMessage(data);
		message.setQos(DEFAULT_QOS);
		message.setRetained(DEFAULT_RETAINED);

		final String topicName = getRootTopicString() + topicTag;
		try {
			// The publish is asynchronous. Delivery results come through this listener after
			// publish() returns, so an exception thrown in onFailure never reaches the caller of
			// publishData.
			databus.getMqttClient().publish(topicName, message, null, new IMqttActionListener() {

				public void onSuccess(IMqttToken asyncActionToken) {
					// The guard avoids building message.toString() unless debug logging is on.
					if (_logger.isDebugEnabled()) {
						String msg = _resources.getString("MqttDataCommImpl.publish.success", message.toString(), topicTag);
						_logger.debug(msg);
					}
				}

				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					String msg = _resources.getString("MqttDataCommImpl.publish.failed", topicName);
					_logger.error(msg, exception);
					throw new DatabusException(msg, exception);
				}
			});
		} catch (MqttException e) {
			// Only failures raised while the publish is being started reach the caller.
			String msg = _resources.getString("MqttDataCommImpl.publish.failed", topicName);
			_logger.error(msg, e);
			throw new DatabusException(msg, e);
		}

	}

	/**
	 * Subscribe a listener to a topic
	 * 
	 * @param topicTags list of topics the listener wants to subscribe to
	 * @param listener listener to receive data for a given topic
	 */
	public void subscribeData(String[] topicTags, IBaseDataListener listener) {

		// Both arguments are checked before any topic is subscribed.
		if (topicTags == null || topicTags.length == 0) {
			String msg = _resources.getString("General.param.missing", "topicTags");
			_logger.error(msg);
			throw new DatabusException(msg);
		}

		if (listener == null) {
			String msg = _resources.getString("General.param.missing", "listener");
			_logger.error(msg);
			throw new DatabusException(msg);
		}

		// Tags are handled in order. An invalid tag partway through throws, but the tags before it
		// stay subscribed.
		for (String tag : topicTags) {
			subscribeData(tag, listener);
		}
	}

	/**
	 * Subscribe a listener to a topic
	 * 
	 * @param topicTag a topic the listener wants to subscribe to
	 * @param listener listener to receive data for a given topic
	 */
	private void subscribeData(String topicTag, IBaseDataListener listener) {

		if (!validateTopicTag(topicTag)) {
			String msg = _resources.getString("MqttDataCommImpl.topic.tag.invalid", topicTag);
			_logger.error(msg);
			throw new DatabusException(msg);
		}

		String topic = getRootTopicString() + topicTag;

		// Only the first listener on a topic causes a broker subscribe; later ones are just
		// appended. Adding the same listener twice makes it receive each message twice.
		if (listenerMap.containsKey(topic)) {
			List<IBaseDataListener> listeners = listenerMap.get(topic);
			listeners.add(listener);
			listenerMap.put(topic, listeners);

			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("MqttDataCommImpl.listener.add", topic));
			}
		} else {
			try {
				// This blocks until the broker acknowledges. The map entry is added only after
				// that, so a failed subscribe leaves no listener registered.
				databus.getMqttClient().subscribe(topic, DEFAULT_QOS).waitForCompletion();

				if (_logger.isDebugEnabled()) {
					_logger.debug(_resources.getString("MqttDataCommImpl.subscribe.success", topic));
				}
			} catch (MqttException e) {
				String msg = _resources.getString("MqttDataCommImpl.subscribe.failed", topic);
				_logger.error(msg, e);
				throw new DatabusException(msg, e);
			}
			// A thread that subscribed the same new topic meanwhile may have added the list already
			listenerMap.computeIfAbsent(topic, key -> new CopyOnWriteArrayList<IBaseDataListener>()).add(listener);

			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("MqttDataCommImpl.listener.add", topic));
			}
		}
	}

	/**
	 * Subscribe every topic that has listeners once more, after a reconnect has started a new clean session
	 * 
	 * @param mqttClient the reconnected client
	 * @throws MqttException if a subscribe fails
	 */
	protected void resubscribe(MqttAsyncClient mqttClient) throws MqttException {
		for (String topic : listenerMap.keySet()) {
			mqttClient.subscribe(topic, DEFAULT_QOS).waitForCompletion();
		}
		if (!catchAllListeners.isEmpty()) {
			mqttClient.subscribe(getAllTopicString(), DEFAULT_QOS).waitForCompletion();
		}
	}

	/**
	 * Subscribe a listener to all topics
	 * 
	 * @param listener listener to receive data for all topics
	 */
	public void subscribeAllData(IBaseDataListener listener) {

		// The first catch-all listener subscribes the wildcard topic, and later ones share that
		// subscription.
		if (catchAllListeners.isEmpty()) {
			try {
				databus.getMqttClient().subscribe(getAllTopicString(), DEFAULT_QOS).waitForCompletion();

				if (_logger.isDebugEnabled()) {
					_logger.debug(_resources.getString("MqttDataCommImpl.subscribe.all.success"));
				}
			} catch (MqttException e) {
				String msg = _resources.getString("MqttDataCommImpl.subscribe.all.fail");
				_logger.error(msg, e);
				throw new DatabusException(msg, e);
			}
		}
		// The listener is added only after the wildcard subscribe succeeds.
		catchAllListeners.add(listener);
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("MqttDataCommImpl.catch.all.listener.add"));
		}
	}

	/**
	 * Unsubscribe a listener from receiving all updates for all topics for the data communication link
	 * 
	 * @param listener previously registered IDataListener to be removed from the data communication link
	 */
	public void unsubscribeData(IBaseDataListener listener) {
		// A null listener is ignored without an error.
		if (listener == null) {
			return;
		}
		HashSet<IBaseDataListener> toBeRemoved = new HashSet<IBaseDataListener>();
		toBeRemoved.add(listener);

		// The listener is removed from every topic and from the catch-all list.
		unsubscribeRegisteredListener(toBeRemoved);
		unsubscribeCatchAllListener(toBeRemoved);
	}

	/**
	 * Remove specific topics subscriptions
	 * 
	 * @param toBeRemoved set of listeners to be removed
	 */
	private void unsubscribeRegisteredListener (HashSet<IBaseDataListener> toBeRemoved) {		
		// ConcurrentHashMap enumerations are weakly consistent, so removing keys during this loop
		// does not throw ConcurrentModificationException.
		Enumeration<String> topics = listenerMap.keys();
		while (topics.hasMoreElements()) {
			String topic = topics.nextElement();
			List<IBaseDataListener> listenerList = listenerMap.get(topic);
			// removeAll drops every occurrence, including listeners that were added twice.
			if (listenerList.removeAll(toBeRemoved)) {				
				if (_logger.isDebugEnabled()) {
					_logger.debug(_resources.getString("MqttDataCommImpl.listener.remove", topic));
				}
				if (listenerList.isEmpty()) {
					// The entry is removed before unsubscribing, so the listener is gone locally
					// even if the broker unsubscribe fails. That failure is only a warning, and
					// the loop continues with the other topics.
					listenerMap.remove(topic);
					try {
						databus.getMqttClient().unsubscribe(topic).waitForCompletion();
						if (_logger.isDebugEnabled()) {
							_logger.debug(_resources.getString("MqttDataCommImpl.unsubscribe.success", topic));
						}
					} catch (MqttException e) {
						String msg = _resources.getString("MqttDataCommImpl.unsubscribe.failed", topic);
						_logger.warn(msg); //NOSONAR
					}
				}
			}
		}
	}

	/**
	 * Remove all topics (catch-all) subscription
	 * 
	 * @param toBeRemoved set of listeners to be removed
	 */
	private void unsubscribeCatchAllListener (HashSet<IBaseDataListener> toBeRemoved) {
		if (catchAllListeners.removeAll(toBeRemoved)) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("MqttDataCommImpl.catch.all.listener.remove"));
			}
			// Removing the last catch-all listener drops the wildcard subscription.
			if (catchAllListeners.isEmpty()) {
				try {
					databus.getMqttClient().unsubscribe(getAllTopicString()).waitForCompletion();
					if (_logger.isDebugEnabled()) {
						_logger.debug(_resources.getString("MqttDataCommImpl.unsubscribe.all.success"));
					}
				} catch (MqttException e) {
					String msg = _resources.getString("MqttDataCommImpl.unsubscribe.all.failed");
					_logger.warn(msg);		//NOSONAR
				}
			}
		}
	}

	/**
	 * Message callback method called on receiving an MQTT publish message
	 * 
	 * @param topic MQTT topic string
	 * @param message data payload being published on the given topic
	 */
	public void messageArrived(String topic, MqttMessage message) {
		// Catch-all listeners are called before topic listeners. A listener registered in both is
		// called twice.
		List<IBaseDataListener> callbackList = new ArrayList<IBaseDataListener>();

		if (catchAllListeners != null && !catchAllListeners.isEmpty()) {
			callbackList.addAll(catchAllListeners);
		}

		// The keys hold the full MQTT topic, root included, so the topic is looked up unchanged.
		List<IBaseDataListener> listenerList = listenerMap.get(topic);
		if (listenerList != null && !listenerList.isEmpty()) {
			callbackList.addAll(listenerList);
		} 

		// With no listeners the payload is discarded without being deserialized.
		if (callbackList.isEmpty()) {
			if (_logger.isDebugEnabled()){ 
				_logger.debug(_resources.getString("MqttDataCommImpl.data.discard", convertTopicNameToTag(topic)));
			}
			return;
		}

		// subclasses deserialize the message
		Object dataObject = null;
		try {
			// The payload is deserialized once, and every listener receives the same object.
			dataObject = deserializeData(message.getPayload());
		} catch (Exception e) {
			String msg = _resources.getString("MqttDataCommImpl.deserialize.failed", convertTopicNameToTag(topic));
			_logger.error(msg, e);
			// A bad payload is logged and skipped rather than thrown back into the MQTT client's
			// callback.
			return;
		}

		// A null result is not delivered to any listener.
		if (dataObject != null) {
			String topicTag = convertTopicNameToTag(topic);				

			// Iterate over listener list and call dataReceived
			for (IBaseDataListener listener : callbackList) {
				try {
					// Throwable is caught per listener, so one failing listener, or a failed cast
					// in the subclass, does not stop delivery to the rest.
					messageArrived(listener, topicTag, dataObject);
				} catch (Throwable e) {
					// one exception will not block others
					_logger.error("Error occurred in client listener", e); //NOSONAR - catch all error and prevent it from killing dispatch thread
				}
			}
		}
	}
}
