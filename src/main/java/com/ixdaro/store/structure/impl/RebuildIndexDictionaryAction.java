/*
 * Describes an update action that rebuilds the dictionaries of one index, identified by its
 * IndexKey. The index type, store metadata and dictionary factory are suppliers that are only read
 * when asked for. For each field, a DictionaryChange holds the previous dictionary, a supplier of
 * the next one and an optional cell transformation. createFieldTransformer uses these to give an
 * operator that re-encodes a field's old dictionary positions into the new dictionary.
 */
package com.ixdaro.store.structure.impl;

import com.ixdaro.store.structure.IInternalDatastoreStructure;
import com.ixdaro.store.structure.IRebuildIndexDictionaryAction;
import com.ixdaro.store.structure.ISetIndexDictionariesConcurrentAction;
import com.ixdaro.store.structure.IUpdateAction;
import com.ixdaro.store.structure.IUpdateActionVisitor;
import com.ixdaro.store.structure.IUpdateIndexAction;
import com.ixdaro.store.structure.graph.IndexKey;
import com.ixdaro.util.cells.ICellFunction;
import com.ixdaro.util.cells.impl.MultiTypeCell;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IPartitionDictionaryFactory;
import com.selsaren.store.IStoreMetadata;

import java.util.Map;
import java.util.Optional;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

/**
 * Basic implementation of {@link IRebuildIndexDictionaryAction}.
 */
public class RebuildIndexDictionaryAction implements IRebuildIndexDictionaryAction {

	/** Fields on which the index is built */
	protected final IndexKey indexKey;
	/** Supplier for index type */
	protected final Supplier<IInternalDatastoreStructure.IndexType> indexTypeSupplier;

	/** Metadata of the store */
	protected final Supplier<IStoreMetadata> storeMetadata;

	/** Supplier of the factory building dictionary for each partition ID */
	protected final Supplier<IPartitionDictionaryFactory> dictionarySupplier;

	/** Dictionary changes, by field name */
	protected final Map<String, DictionaryChange> changes;

	@Override
	public IInternalDatastoreStructure.IndexType getIndexType() {
		// Read from the supplier on every call, so the value is the one current when asked, not
		// when the action was built.
		return indexTypeSupplier.get();
	}

	@Override
	public IWritableDictionary<?> getNewDictionary(final int partitionId) {
		// The factory is fetched from its supplier on each call before a dictionary is created for
		// the given partition.
		return this.dictionarySupplier.get().create(partitionId);
	}

	@Override
	public IntUnaryOperator createFieldTransformer(final String fieldName) {
		// The field must have an entry in changes; a missing entry gives null here and a
		// NullPointerException on the next line.
		final DictionaryChange dictionaryChange = changes.get(fieldName);
		final IDictionary<?> previousDic = dictionaryChange.getPreviousDictionary();
		if (null != previousDic) {
			final IWritableDictionary<Object> newDictionary = dictionaryChange.getNextDictionarySupplier().get();
			// The comparison is by reference: if the supplier returns the very same dictionary
			// object, positions are unchanged and the identity operator is returned.
			if (previousDic != newDictionary) {
				// Differing dictionaries require a transformation; an empty Optional throws
				// IllegalStateException rather than giving an operator.
				final ICellFunction fieldTransformation =
						dictionaryChange.getFieldTransformationSupplier().get().orElseThrow( () -> new IllegalStateException("No field transformation for "
								+ "underlying field"));
				// The two cells are created once and reused by every call of the returned
				// operator: each call writes the input into reader, transforms it into writer and
				// reads the int back.
				final MultiTypeCell reader = MultiTypeCell.empty();
				final MultiTypeCell writer = MultiTypeCell.empty();
				return (final int value) -> {
					reader.writeInt(value);
					fieldTransformation.transform(reader, writer);
					return writer.readInt();
				};
			} else {
				return IntUnaryOperator.identity();
			}
		}
		// Reached only when the previous dictionary is null.
		throw new IllegalStateException(String.format("Cannot find previous dictionary of field %s from store %s", fieldName, getStoreName()));
	}

	@Override
	public void accept(final IUpdateActionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean implies(final IUpdateAction otherAction) {
		// Implies another rebuild, or a set-concurrent action, on the same index key. The cast to
		// IUpdateIndexAction requires both action types to be index actions.
		if (otherAction instanceof IRebuildIndexDictionaryAction
				|| otherAction instanceof ISetIndexDictionariesConcurrentAction) {
			final IUpdateIndexAction action = (IUpdateIndexAction) otherAction;
			return this.indexKey.equals(action.getIndexKey());
		}
		return false;
	}


	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append("RebuildIndexDictionaryAction").append(" [");
		b.append("storeName=").append(this.indexKey.getStore()).append(", ");
		b.append("fields=").append(this.indexKey.getFields());
		b.append("]");
		return b.toString();
	}

	public RebuildIndexDictionaryAction(final IndexKey indexKey,
										final Supplier<IInternalDatastoreStructure.IndexType> indexTypeSupplier,
										final Supplier<IStoreMetadata> storeMetadata,
										final Supplier<IPartitionDictionaryFactory> dictionarySupplier,
										final Map<String, DictionaryChange> changes) {
		super();
		this.indexKey = indexKey;
		this.indexTypeSupplier = indexTypeSupplier;
		this.storeMetadata = storeMetadata;
		this.dictionarySupplier = dictionarySupplier;
		this.changes = changes;
	}

	@Override
	public IndexKey getIndexKey() {
		return this.indexKey;
	}

	@Override
	public Supplier<IStoreMetadata> getStoreMetadata() {
		return storeMetadata;
	}


	/**
	 * Describes the change of dictionary of a field.
	 */
	public static class DictionaryChange {
		/**
		 * Plain holder: both suppliers are stored without being called and are first read in
		 * createFieldTransformer.
		 */
		private final String field;
		private final IDictionary<?> previousDictionary;
		private final Supplier<IWritableDictionary<Object>> nextDictionarySupplier;
		private final Supplier<Optional<ICellFunction>> fieldTransformationSupplier;

		public String getField() {
			return field;
		}

		public IDictionary<?> getPreviousDictionary() {
			return previousDictionary;
		}

		/**
		 * Constructor
		 *
		 * @param field                       Field name
		 * @param previousDictionary          Previous dictionary of the field
		 * @param nextDictionarySupplier      Supplier for new dictionary for field
		 * @param fieldTransformationSupplier Supplier for field cell transformer between the previous and the new dictionary
		 */
		public DictionaryChange(final String field, final IDictionary<?> previousDictionary, final Supplier<IWritableDictionary<Object>> nextDictionarySupplier, final Supplier<Optional<ICellFunction>> fieldTransformationSupplier) {
			super();
			this.field = field;
			this.previousDictionary = previousDictionary;
			this.nextDictionarySupplier = nextDictionarySupplier;
			this.fieldTransformationSupplier = fieldTransformationSupplier;
		}

		@Override
		public String toString() {
			return "RebuildIndexDictionaryAction.DictionaryChange(field=" + getField() + ", previousDictionary="
					+ getPreviousDictionary() + ")";
		}

		public Supplier<IWritableDictionary<Object>> getNextDictionarySupplier() {
			return nextDictionarySupplier;
		}

		public Supplier<Optional<ICellFunction>> getFieldTransformationSupplier() {
			return fieldTransformationSupplier;
		}
	}
}
