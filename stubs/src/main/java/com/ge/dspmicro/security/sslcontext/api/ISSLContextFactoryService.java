/*
 * Stand-in for the platform's SSL context service, which can't be had: only the member that the
 * MQTT Databus calls.
 */
package com.ge.dspmicro.security.sslcontext.api;

import javax.net.ssl.SSLContext;

/**
 * Factory of the SSL contexts that the platform trusts
 */
public interface ISSLContextFactoryService {

	/**
	 * @return SSL context for client connections
	 */
	SSLContext createClientSSLContext();
}
