/*
 * Describes a messenger by a plugin key, an optional protocol path and optional properties. Every
 * constructor delegates to the three-argument one, and the no-argument form supplies the key
 * "NETTY". validate only checks that the plugin key is set, and clone copies all three fields.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.selsaren.util.impl.QfsProperties;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IMessengerDefinition;

import java.util.Properties;

/**
 * Basic messenger definition
 */
public class MessengerDefinition implements IMessengerDefinition {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/** Plugin key of the messenger */
	protected String pluginKey;

	/** Protocol path */
	protected String protocolPath;

	/** Messenger properties */
	protected Properties properties;

	/** Default constructor, using the {@code NETTY} plugin key */
	public MessengerDefinition() {
		// A messenger created without arguments uses the "NETTY" plugin key.
		this("NETTY");
	}

	public MessengerDefinition(String pluginKey) {
		// The cast is needed because both the (String, String) and (String, Properties)
		// constructors would accept a bare null, which would make the call ambiguous.
		this(pluginKey, (Properties) null);
	}
	
	public MessengerDefinition(String pluginKey, String protocolPath) {
		this(pluginKey, protocolPath, null);
	}

	public MessengerDefinition(String pluginKey, Properties properties) {
		this(pluginKey, null, properties);
	}

	public MessengerDefinition(String pluginKey, String protocolPath, Properties properties) {
		this.pluginKey = pluginKey;
		this.protocolPath = protocolPath;
		this.properties = properties;
	}

	@Override
	public void setPluginKey(String pluginKey) {
		this.pluginKey = pluginKey;
	}

	@Override
	public String getPluginKey() {
		return this.pluginKey;
	}

	@Override
	public MessengerDefinition setProperties(Properties properties) {
		this.properties = properties;
		return this;
	}

	@Override
	public Properties getProperties() {
		return this.properties;
	}

	@Override
	public String getProtocolPath() {
		return this.protocolPath;
	}

	@Override
	public void setProtocolPath(String protocolPath) {
		this.protocolPath = protocolPath;
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		// Expects at least one parameter, a String pivot id that is used only in the error
		// message. Calling validate with no parameters fails with ArrayIndexOutOfBoundsException,
		// and a non-String first parameter fails with ClassCastException.
		String pivotId = (String) parameters[0];
		if (this.pluginKey == null) {
			throw new DescriptionException(
					"Invalid messenger with id " + pivotId + ": 'pluginKey' must not be null.");
		}
	}

	@Override
	public IMessengerDefinition clone() {
		// Starts from the "NETTY" default, then overwrites all three fields, so the original
		// plugin key is kept even when it is null. The properties go through QfsProperties.clone
		// rather than being shared.
		MessengerDefinition clone = new MessengerDefinition();
		clone.pluginKey = this.pluginKey;
		clone.protocolPath = this.protocolPath;
		clone.properties = QfsProperties.clone(this.properties);
		return clone;
	}

	@Override
	public String toString() {
		// Produces text such as "MessengerDefinition [pluginKey=NETTY, protocolPath=null,
		// properties=null]". The runtime simple name is used, so subclasses print their own name.
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName());
		builder.append(" [pluginKey=").append(this.pluginKey);
		builder.append(", protocolPath=").append(this.protocolPath);
		builder.append(", properties=").append(this.properties);
		builder.append("]");
		return builder.toString();
	}

}
