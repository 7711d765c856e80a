/*
 * Stand-in for the platform's metatype helper, which can't be had: it hands on to bnd's
 * Configurable, which applies the @Meta.AD ids, defaults and required checks.
 */
package com.ge.dspmicro.security.metatype;

import aQute.bnd.annotation.metatype.Configurable;

import java.util.Dictionary;

/**
 * Creates typed views of configuration properties
 */
public final class MetaConfigurable {

	private MetaConfigurable() {
	}

	/**
	 * @param type interface annotated with @Meta.OCD
	 * @param properties configuration properties
	 * @param secured kept for the platform's signature; this stand-in does not use it
	 * @return an instance of type backed by the properties
	 */
	public static <T> T createConfigurable(Class<T> type, Dictionary<?, ?> properties, boolean secured) {
		return Configurable.createConfigurable(type, properties);
	}
}
