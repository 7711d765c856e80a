/*
 * Stand-in for the platform's SSL context service, which can't be had: it returns the JVM's
 * default context, so -Djavax.net.ssl.trustStore=... chooses what is trusted.
 */
package com.ge.dspmicro.security.sslcontext.impl;

import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * ISSLContextFactoryService that hands out the JVM's default SSL context
 */
@Component(provide = { ISSLContextFactoryService.class })
public class SSLContextFactoryService implements ISSLContextFactoryService {

	@Override
	public SSLContext createClientSSLContext() {
		try {
			return SSLContext.getDefault();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
