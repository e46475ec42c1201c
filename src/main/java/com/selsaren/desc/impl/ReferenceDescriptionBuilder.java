package com.selsaren.desc.impl;

import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IReferenceDescriptionBuilder;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link ReferenceDescription} step by step: owner store, target store, name and field mappings.
 */
public class ReferenceDescriptionBuilder implements IReferenceDescriptionBuilder,
		IReferenceDescriptionBuilder.IHasFromStore,
		IReferenceDescriptionBuilder.IHasStores,
		IReferenceDescriptionBuilder.IHasMapping {

	/** The owner store */
	protected String ownerStore;

	/** The target store */
	protected String targetStore;

	/** The name of the reference */
	protected String name;

	/** The pairs of joined fields */
	protected final List<IPair<String, String>> fieldsMapping = new ArrayList<>();

	/** Whether the owner fields are indexed */
	protected boolean indexed = true;

	@Override
	public IHasFromStore fromStore(final String storeFromName) {
		this.ownerStore = storeFromName;
		return this;
	}

	@Override
	public IHasStores toStore(final String storeToName) {
		this.targetStore = storeToName;
		return this;
	}

	@Override
	public IHasName withName(final String name) {
		this.name = name;
		return this;
	}

	@Override
	public IHasMapping withMapping(final String ownerFieldName, final String referencedFieldName) {
		this.fieldsMapping.add(new Pair<>(ownerFieldName, referencedFieldName));
		return this;
	}

	@Override
	public IHasMapping dontIndexOwner() {
		this.indexed = false;
		return this;
	}

	@Override
	public IReferenceDescription build() {
		return new ReferenceDescription(this.ownerStore, this.targetStore, this.name, new ArrayList<>(this.fieldsMapping), this.indexed);
	}

}
