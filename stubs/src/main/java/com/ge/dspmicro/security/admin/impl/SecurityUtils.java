/*
 * Stand-in for the platform's security admin service, which can't be had: binds the configuration
 * through ConfigurationAdmin and does nothing else.
 */
package com.ge.dspmicro.security.admin.impl;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.io.IOException;

import org.osgi.service.cm.ConfigurationAdmin;

/**
 * ISecurityUtils that binds configurations to bundles through ConfigurationAdmin
 */
@Component(provide = { ISecurityUtils.class })
public class SecurityUtils implements ISecurityUtils {

	private ConfigurationAdmin configAdmin;

	@Override
	public void bindConfigurationToBundle(String pid, String location) {
		try {
			configAdmin.getConfiguration(pid, null).setBundleLocation(location);
		} catch (IOException e) {
			throw new IllegalStateException("Configuration " + pid + " could not be bound to " + location, e);
		}
	}

	@Reference
	public void setConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}

	public void unsetConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = null;
	}
}
