/*
 * Describes the dictionary that indexes a set of fields and lazily creates its partition
 * dictionary factory. The number of fields picks the kind of factory. The compress flag and the
 * share option are applied at the moment the factory is built.
 */
package com.ixdaro.store.structure.impl;

import com.ixdaro.store.structure.graph.IDatastoreStructureDefinition;
import com.ixdaro.store.structure.impl.DatastoreStructure.LazyResource;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.index.IPartitionDictionaryFactory;
import com.selsaren.index.impl.DictionaryPartitionFactory;
import com.selsaren.index.impl.GroupDictionaryPartitionFactory;
import com.selsaren.logging.MessagesDatastore;

import java.util.Set;
import java.util.logging.Logger;

/**
 * Definition (and related constructs) for a dictionary that indexes a set of fields
 *
 */
class IndexDictionaryDefinition implements IDatastoreStructureDefinition {

	/** Logger. */
	static final Logger LOGGER = MessagesDatastore.getLogger(IndexDictionaryDefinition.class);

	/** Dictionary key. */
	protected final DictionaryKey dictionaryKey;
	/** Name of the indexed fields. */
	protected final Set<String> fieldNames;
	/** compress. */
	final protected boolean compress;
	/** factory. */
	protected final LazyResource<IPartitionDictionaryFactory> factory;

	public IndexDictionaryDefinition(final DictionaryKey dictionaryKey, final Set<String> fieldNames, final boolean compress) {
		// The holder starts empty and is filled by getOrCreateFactory.
		this.factory = new LazyResource<>();

		this.dictionaryKey = dictionaryKey;
		this.fieldNames = fieldNames;
		this.compress = compress;
	}

	public IPartitionDictionaryFactory getOrCreateFactory(final boolean shareDictionary) {
		return this.factory.getOrCreate(() -> {
			LOGGER.fine(String.format("Creating point dictionary factory with key: %s", this.dictionaryKey));
			// Exactly one field gives a plain DictionaryPartitionFactory with the default chunk
			// size. Any other count, including zero, gives a group factory sized to that count;
			// for example, three fields give GroupDictionaryPartitionFactory(compress, 3).
			IPartitionDictionaryFactory factory = this.fieldNames.size() == 1 ?
					new DictionaryPartitionFactory(
							Chunks.DEFAULT_CHUNK_SIZE)
					: new GroupDictionaryPartitionFactory(this.compress, this.fieldNames.size());
			// shareDictionary is read only inside the creation lambda, so it takes effect only
			// when this lambda runs to build a factory.
			if (shareDictionary) {
				factory.enableConcurrentDictionaries();
			}
			return factory;
		});
	}

	@Override
	public String toString() {
		return "IndexDictionaryDefinition(dictionaryKey=" + this.dictionaryKey + ", fieldNames=" + getFieldNames() + ", compress="
				+ this.compress + ")";
	}

	public Set<String> getFieldNames() {
		return this.fieldNames;
	}

}
