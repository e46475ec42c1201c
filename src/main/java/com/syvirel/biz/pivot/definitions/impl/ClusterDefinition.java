package com.syvirel.biz.pivot.definitions.impl;

import com.selsaren.util.impl.QfsProperties;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IClusterDefinition;
import com.syvirel.biz.pivot.definitions.IMessengerDefinition;
import java.util.Objects;
import java.util.Properties;

/**
 * Base definition of a cluster: its id, its properties and the messenger its members talk
 * through.
 */
public abstract class ClusterDefinition implements IClusterDefinition, Cloneable {

	private static final long serialVersionUID = 1L;

	/** The cluster id. */
	protected String id;
	/** The properties, may be {@code null}. */
	protected Properties properties;
	/** The messenger. */
	protected IMessengerDefinition messengerDefinition = new MessengerDefinition();

	/**
	 * Creates a definition without id.
	 */
	protected ClusterDefinition() {
	}

	/**
	 * @param id the cluster id
	 * @param properties the properties, may be {@code null}
	 */
	protected ClusterDefinition(String id, Properties properties) {
		this.id = id;
		this.properties = properties;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public IMessengerDefinition getMessengerDefinition() {
		return messengerDefinition;
	}

	@Override
	public void setMessengerDefinition(IMessengerDefinition definition) {
		this.messengerDefinition = definition;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public IClusterDefinition setProperties(Properties properties) {
		this.properties = properties;
		return this;
	}

	/**
	 * Checks that the cluster has an id and a valid messenger.
	 */
	@Override
	public void validate(Object... parameters) throws DescriptionException {
		if (id == null) {
			throw new DescriptionException("Invalid cluster definition: 'id' must not be null.");
		}
		if (messengerDefinition == null) {
			throw new DescriptionException("Invalid cluster definition with id " + id + ": the messenger must not be null.");
		}
		messengerDefinition.validate(id);
	}

	/**
	 * @return a copy of this definition, with its own properties and messenger
	 */
	@Override
	public ClusterDefinition clone() {
		try {
			final ClusterDefinition clone = (ClusterDefinition) super.clone();
			clone.properties = QfsProperties.clone(properties);
			clone.messengerDefinition = messengerDefinition == null ? null : messengerDefinition.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, properties, messengerDefinition);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final ClusterDefinition other = (ClusterDefinition) obj;
		return Objects.equals(id, other.id)
				&& Objects.equals(properties, other.properties)
				&& Objects.equals(messengerDefinition, other.messengerDefinition);
	}

}
