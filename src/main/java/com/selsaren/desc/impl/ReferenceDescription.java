/*
 * Holds a named reference from an owner store to a target store, with the (ownerField,
 * targetField) pairs that link them and a flag saying whether the owner's matching fields are
 * indexed. The constructors set the fields once and each getter returns its field as stored.
 * Equality and hashing compare all five fields, while toString shows only the name.
 */
package com.selsaren.desc.impl;

import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IReferenceDescriptionBuilder;
import com.syvirel.fwk.IPair;

import java.util.List;

/**
 * Default implementation of {@link IReferenceDescription}.
 */
public class ReferenceDescription implements IReferenceDescription {

	/** Target store. */
	protected String targetStore;

	/** Owner store. */
	protected String ownerStore;

	/** Reference name. */
	protected String name;

	/**
	 * {@code true} if the owner's fields corresponding to this
	 * reference's fields also need to be indexed.
	 */
	protected boolean indexed;

	/**
	 * Owner -> target field mapping,
	 * as (ownerField, targetField) pairs.
	 */
	protected List<? extends IPair<String, String>> fieldsMapping;

	/**
	 * Constructor, creating an indexed reference.
	 */
	public ReferenceDescription(String ownerStore,
			String targetStore,
			String name,
			List<? extends IPair<String, String>> fieldsMapping) {
		// Delegates to the five-argument constructor with indexed set to true.
		this(ownerStore, targetStore, name, fieldsMapping, true);
	}

	/**
	 * Constructor.
	 */
	public ReferenceDescription(String ownerStore,
			String targetStore,
			String name,
			List<? extends IPair<String, String>> fieldsMapping,
			boolean indexed) {
		// These checks run only when the JVM is started with assertions enabled; otherwise null
		// arguments are stored as given, which is why equals and hashCode still handle null
		// fields.
		assert targetStore != null;
		assert ownerStore != null;
		assert name != null;
		assert fieldsMapping != null;
		this.targetStore = targetStore;
		this.ownerStore = ownerStore;
		this.name = name;
		this.fieldsMapping = fieldsMapping;
		this.indexed = indexed;
	}

	/**
	 * The builder is created without type arguments, and the annotation silences the raw-type and
	 * unchecked warnings this causes.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static IReferenceDescriptionBuilder builder() {
		return new ReferenceDescriptionBuilder();
	}

	@Override
	public String getTargetStore() {
		return targetStore;
	}

	@Override
	public String getOwnerStore() {
		return ownerStore;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isIndexed() {
		return indexed;
	}

	@Override
	public List<? extends IPair<String, String>> getFieldsMapping() {
		return fieldsMapping;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// List equality and hashing depend on the order of the pairs, so the same pairs in a
		// different order give a different hash and are not equal.
		result = prime * result + ((fieldsMapping == null) ? 0 : fieldsMapping.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (indexed ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((ownerStore == null) ? 0 : ownerStore.hashCode());
		result = prime * result + ((targetStore == null) ? 0 : targetStore.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means a subclass instance is never equal to a plain
		// ReferenceDescription, even when every field matches.
		if (getClass() != obj.getClass())
			return false;
		final ReferenceDescription other = (ReferenceDescription) obj;
		if (fieldsMapping == null) {
			if (other.fieldsMapping != null)
				return false;
		} else if (!fieldsMapping.equals(other.fieldsMapping))
			return false;
		if (indexed != other.indexed)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (ownerStore == null) {
			if (other.ownerStore != null)
				return false;
		} else if (!ownerStore.equals(other.ownerStore))
			return false;
		if (targetStore == null) {
			if (other.targetStore != null)
				return false;
		} else if (!targetStore.equals(other.targetStore))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Only the name is printed, so two references with the same name but different stores
		// print the same.
		return "ReferenceDescription(name=" + this.getName() + ")";
	}

}
