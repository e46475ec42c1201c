package com.selsaren.store.ref.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IPartitionDictionaryFactory;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.ref.IConcreteReferenceFactory;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Factory of {@link com.selsaren.store.ref.IConcreteReference concrete Reference}.
 */
public abstract class AConcreteReferenceFactory implements IConcreteReferenceFactory {

	/** Reference metadata of the reference created by the factory. */
	protected final IReferenceMetadata metadata;

	protected IPartitionDictionaryFactory dictionaryFactory;

	/**
	 * Creates a factory for a reference.
	 *
	 * @param metadata The Metadata of the reference.
	 * @param dictionaryFactory The dictionary factory.
	 */
	protected AConcreteReferenceFactory(
			final IReferenceMetadata metadata,
			final IPartitionDictionaryFactory dictionaryFactory) {
		this.metadata = metadata;
		this.dictionaryFactory = dictionaryFactory;
	}

	/**
	 * Creates the mapper used to translate the {@code int} point stored in the columns of the owner store to the key of
	 * the target store {@link com.selsaren.index.IUniqueRecordIndex unique index}.
	 * <p>
	 * The method creates the mapper from the {@link IWritableDictionary target dictionary}.
	 */
	protected ToIntFunction<int[]> createMapper(int targetPartitionId) {
		// The cast requires the dictionary factory to return an IWritableDictionary; otherwise a
		// ClassCastException is thrown here.
		final IWritableDictionary<?> dictionary = (IWritableDictionary<?>) this.dictionaryFactory.create(targetPartitionId);

		return createMapper(dictionary, getMetadata());
	}

	/**
	 * Creates a {@link ToIntFunction mapper} from a {@link IWritableDictionary dictionary} and a
	 * {@link IReferenceMetadata metadata}.
	 * <p>
	 * If there is only one field in the owner store, the dictionary will be of type <code>Integer</code>.
	 */
	@SuppressWarnings("unchecked")
	protected static ToIntFunction<int[]> createMapper(
			IWritableDictionary<?> dictionary,
			IReferenceMetadata referenceMetadata) {
		// With a single owner field the dictionary is keyed by boxed Integer values rather than
		// int[] tuples, so point[0] is unwrapped before mapping.
		if (referenceMetadata.getOwnerFieldPositions().length == 1) {
			// if only one field, the dictionary maps only integer.
			var intDictionary = (IWritableDictionary<Integer>) dictionary;
			return point -> {
				// This check runs only with assertions enabled. Without it, extra point entries
				// would be silently ignored.
				assert point.length == 1
						: "Unexpected point in " + referenceMetadata + ": " + Arrays.toString(point);
				return intDictionary.map(point[0]);
			};
		} else {
			var pointDictionary = (IWritableDictionary<int[]>) dictionary;
			// The whole tuple is the key, so its field order must match the index order produced
			// by createFieldMapping.
			return pointDictionary::map;
		}
	}

	/** @return The {@link IReferenceMetadata} for this factory. */
	@Override
	public IReferenceMetadata getMetadata() {
		return this.metadata;
	}

	/** @return The name of the reference. */
	@JmxAttribute
	public String getName() {
		return this.metadata.getName();
	}

	@Override
	public int hashCode() {
		// Only the metadata is hashed, matching equals, which compares nothing else. A null
		// metadata hashes as 0.
		final int prime = 31;
		int result = 1;
		result =
				prime * result
						+ ((this.metadata == null) ? 0 : this.metadata.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (this.getClass() != obj.getClass()) {
			return false;
		}
		final AConcreteReferenceFactory other = (AConcreteReferenceFactory) obj;
		if (this.metadata == null) {
			if (other.metadata != null) {
				return false;
			}
		} else if (!this.metadata.equals(other.metadata)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " [metadata=" + this.metadata + "]";
	}

	/** @see IReferenceMetadata#getOwnerStoreName() */
	@JmxAttribute
	public String getOwnerName() {
		return this.getMetadata().getOwnerStoreName();
	}

	/** @see IReferenceMetadata#getTargetStoreName() */
	@JmxAttribute
	public String getTargetName() {
		return this.getMetadata().getTargetStoreName();
	}

	/**
	 * From an {@link IMultiVersionStore} and the position of the fields seen in a specific order (e.g the field position
	 * of an index), gives the name of the fields.
	 *
	 * @param store The store from which the fields are defined.
	 * @param fieldIdxs The field positions.
	 * @return The name of the field at the position of the store which is included into the index {@code fieldIdxs}.
	 */
	protected static List<String> getFieldNames(IMultiVersionStore store, final int[] fieldIdxs) {
		final IRecordFormat format = store.getMetadata().getStoreFormat().getRecordFormat();
		// The names are returned in the order of fieldIdxs, not in store field order.
		return IntStream.of(fieldIdxs)
				.mapToObj(format::getFieldName)
				.collect(Collectors.toList());
	}

	/** @see IReferenceMetadata#getOwnerFieldNames() */
	@JmxAttribute
	public List<String> getOwnerFieldNames() {
		return this.metadata.getOwnerFieldNames();
	}

	/** @see IReferenceMetadata#getTargetFieldNames() */
	@JmxAttribute
	public List<String> getTargetFieldNames() {
		return this.getMetadata().getTargetFieldNames();
	}
}
