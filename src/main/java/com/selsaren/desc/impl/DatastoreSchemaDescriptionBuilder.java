/*
 * Accumulates stores, references and dictionary groups in insertion-ordered linked lists through
 * chained with* calls that each return this. build then wraps those lists in a
 * DatastoreSchemaDescription.
 */
package com.selsaren.desc.impl;

import com.ixdaro.database.api.schema.StoreField;
import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IDatastoreSchemaDescriptionBuilder;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;

/**
 * Builder for {@link IDatastoreSchemaDescription}
 */
public class DatastoreSchemaDescriptionBuilder
		implements IDatastoreSchemaDescriptionBuilder.IBuildableDatastoreSchemaDescription {

	/** Store descriptions */
	protected final Collection<IStoreDescription> stores = new LinkedList<>();

	/** Reference descriptions */
	protected final Collection<IReferenceDescription> references = new LinkedList<>();

	/** Group of dictionary fields */
	protected final Collection<Set<StoreField>> dictionaryGroups = new LinkedList<>();

	@Override
	public IDatastoreSchemaDescriptionBuilder.IBuildableDatastoreSchemaDescription withStore(IStoreDescription sd) {
		// No duplicate or null check is made, so a store added twice appears twice in the built
		// description.
		this.stores.add(sd);
		return this;
	}

	@Override
	public IDatastoreSchemaDescriptionBuilder.IBuildableDatastoreSchemaDescription withReference(IReferenceDescription rd) {
		this.references.add(rd);
		return this;
	}

	@Override
	public IDatastoreSchemaDescriptionBuilder.IBuildableDatastoreSchemaDescription withDictionaryGroup(
			final Set<StoreField> fields) {
		// Each call adds one group; groups are not merged, even when they share fields.
		this.dictionaryGroups.add(fields);
		return this;
	}

	@Override
	public IDatastoreSchemaDescription build() {
		// The builder's own lists are handed over rather than copied, so with* calls made after
		// build also change descriptions already built.
		return new DatastoreSchemaDescription(stores, references, dictionaryGroups);
	}

}
