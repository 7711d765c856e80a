/*
 * Stand-in for the platform's security admin service, which can't be had: only the member that
 * the MQTT Databus calls.
 */
package com.ge.dspmicro.security.admin.api;

/**
 * Security utilities of the platform
 */
public interface ISecurityUtils {

	/**
	 * Bind a configuration to a bundle, so that only that bundle receives it
	 * 
	 * @param pid PID of the configuration
	 * @param location location of the bundle
	 */
	void bindConfigurationToBundle(String pid, String location);
}
