/*
 * Describes one index of a store by its key, chunk size, unique or secondary type and indexed
 * field names, and lazily builds the partition factory that matches that type.
 * getOrCreateUniqueFactory and getOrCreateSecondaryFactory each run a lambda that first resolves
 * the field names to positions in the given record format. That lambda then builds the factory
 * from those positions, the names, the dictionary factory and the chunk size. Field positions can
 * be set only once per instance. A changed type or a dropped factory therefore needs a new
 * instance from upgradeType or resetFactory, which starts again with no positions and empty lazy
 * holders.
 */
package com.ixdaro.store.structure.impl;

import com.ixdaro.store.structure.IInternalDatastoreStructure.IndexType;
import com.ixdaro.store.structure.graph.IDatastoreStructureDefinition;
import com.ixdaro.store.structure.graph.IndexKey;
import com.ixdaro.store.structure.impl.DatastoreStructure.LazyResource;
import com.selsaren.index.IPartitionDictionaryFactory;
import com.selsaren.index.impl.SecondaryIndexPartitionFactory;
import com.selsaren.index.impl.UniqueIndexPartitionFactory;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.record.IRecordFormat;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.List;
import java.util.logging.Logger;

/**
 * The definition of a auto-generated index with the related constructs.
 *
 */
public class IndexDefinition implements IDatastoreStructureDefinition {

	/** Logger. */
	static final Logger LOGGER = MessagesDatastore.getLogger(IndexDefinition.class);

	/** Key. */
	protected final IndexKey key;
	/** Positions of the indexed fields. Null until initFieldPositions is called. */
	protected TIntList fieldPositions;
	/** Names of the indexed fields. */
	protected final List<String> fieldNames;
	/** Unique factory. */
	protected final LazyResource<UniqueIndexPartitionFactory> uniqueFactory;
	/** Secondary factory. */
	protected final LazyResource<SecondaryIndexPartitionFactory> secondaryFactory;
	/** Chunk size. */
	final protected int chunkSize;
	/** index type. */
	final protected IndexType type;

	/**
	 * Constructor.
	 *
	 * @param key of the index
	 * @param chunkSize of this index
	 * @param type of this index
	 * @param fieldNames names of the indexed fields
	 */
	public IndexDefinition(final IndexKey key, final int chunkSize, final IndexType type, final List<String> fieldNames) {
		// Field positions stay null here and are resolved only when a factory is first created.
		this.uniqueFactory = new LazyResource<>();
		this.secondaryFactory = new LazyResource<>();
		this.key = key;
		this.chunkSize = chunkSize;
		this.type = type;
		this.fieldNames = fieldNames;
	}

	public IndexDefinition upgradeType(final IndexType type) {
		// Upgrading to the same type throws IllegalStateException. The copy keeps the key, chunk
		// size and field names, but not the positions or factories.
		if (this.type == type) {
			throw new IllegalStateException("The type must change when it is upgraded: " + type.name());
		}
		return new IndexDefinition(this.key, this.chunkSize, type, this.fieldNames);
	}

	public IndexDefinition resetFactory() {
		// When neither holder is initialized there is nothing to discard, so the same instance is
		// reused. Otherwise a fresh instance drops the built factory together with its field
		// positions.
		if (!this.uniqueFactory.isInitialized() && !this.secondaryFactory.isInitialized()) {
			return this;
		}
		// Only recreate if necessary
		return new IndexDefinition(this.key, this.chunkSize, this.type, this.fieldNames);
	}

	protected UniqueIndexPartitionFactory getOrCreateUniqueFactory(final IPartitionDictionaryFactory dictionaryFactory, final IRecordFormat format) {
		// The assertion ties this method to UNIQUE indexes, as getOrCreateSecondaryFactory is tied
		// to SECONDARY ones.
		assert(this.type == IndexType.UNIQUE);
		return this.uniqueFactory.getOrCreate(() -> {
			LOGGER.fine(String.format("Creating unique index factory for: %s", this.key));
			// Positions must be set before createUniqueFactory runs, because its ensureInitialized
			// check would otherwise throw.
			initFieldPositions(format);
			return createUniqueFactory(dictionaryFactory);
		});
	}

	private UniqueIndexPartitionFactory createUniqueFactory(final IPartitionDictionaryFactory dictionaryFactory) {
		ensureInitialized();
		return new UniqueIndexPartitionFactory(
				this.fieldPositions,
				this.fieldNames,
				dictionaryFactory,
				this.chunkSize);
	}

	protected SecondaryIndexPartitionFactory getOrCreateSecondaryFactory(final IPartitionDictionaryFactory dictionaryFactory, final IRecordFormat format) {
		assert(this.type == IndexType.SECONDARY);
		return this.secondaryFactory.getOrCreate(() -> {
			LOGGER.fine(String.format("Creating secondary index factory for: %s", this.key));
			initFieldPositions(format);
			return createSecondaryFactory(dictionaryFactory);
		});
	}

	private SecondaryIndexPartitionFactory createSecondaryFactory(final IPartitionDictionaryFactory dictionaryFactory) {
		ensureInitialized();
		return new SecondaryIndexPartitionFactory(this.fieldPositions,
				this.fieldNames,
				dictionaryFactory,
				this.chunkSize);
	}

	protected void initFieldPositions(final IRecordFormat format) {
		// A second call on the same instance throws and names the index key, so each instance
		// resolves its positions from one record format.
		if (null != this.fieldPositions) {
			throw new IllegalStateException(this.key.toString());
		}
		this.fieldPositions = new TIntArrayList(IRecordFormat.getFieldIndexes(format, this.fieldNames));
	}

	public TIntList getFieldPositions() throws IllegalStateException {
		// Throws IllegalStateException until a factory creation has resolved the positions.
		ensureInitialized();
		return this.fieldPositions;
	}

	protected void ensureInitialized() throws IllegalStateException {
		if (null == this.fieldPositions) {
			throw new IllegalStateException("initFieldPositions was not called: " + this.key.toString());
		}
	}

	@Override
	public String toString() {
		return "IndexDefinition(key=" + this.key + ", fieldNames=" + getFieldNames() + ", chunkSize=" + this.chunkSize + ", type="
				+ getType() + ")";
	}

	public List<String> getFieldNames() {
		return this.fieldNames;
	}

	public IndexType getType() {
		return this.type;
	}

	/**
	 * Returns the lazy holder itself, so callers can check isInitialized the same way resetFactory
	 * does.
	 */
	public LazyResource<UniqueIndexPartitionFactory> getUniqueFactory() {
		return this.uniqueFactory;
	}

	public LazyResource<SecondaryIndexPartitionFactory> getSecondaryFactory() {
		return this.secondaryFactory;
	}

}
