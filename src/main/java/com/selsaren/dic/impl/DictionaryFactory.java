/*
 * Chooses dictionary implementations for point data and for typed columns, and wraps existing
 * dictionaries so that integer-array coordinates are read through a mapping. createSingle builds
 * the non-nullable dictionary first and only then adds a nullable wrapper when the type calls for
 * one. wrapDicRecursively descends through SharedDelegateDictionary layers and applies the
 * permutation at the innermost supported dictionary, then rebuilds each shared layer around the
 * result.
 */
package com.selsaren.dic.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.dic.IDictionaryFactory;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.Types;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The default implementation of the {@link IDictionaryFactory}
 */
public class DictionaryFactory implements IDictionaryFactory {

	private static final Logger LOGGER = Logger.getLogger(DictionaryFactory.class.getName());
	
	@Override
	public IWritableDictionary<int[]> createPointDictionary(final boolean compress, final int pointSize) {
		// Both branches use the default chunk size; compress only selects the columnar layout over
		// the bucketed one.
		if(compress) {
			return new ColumnarIntegerArrayDictionary(pointSize, Chunks.DEFAULT_CHUNK_SIZE, false);
		} else {
			return new BucketedIntegerArrayDictionary(pointSize, Chunks.DEFAULT_CHUNK_SIZE, 16);
		}
	}

	/**
	 * Creates the appropriate {@link IWritableDictionary} for not nullable data
	 * @param type the type of the column
	 * @param allocationSettings the allocation settings
	 * @return {@link IWritableDictionary} for not nullable data
	 */
	protected static IWritableDictionary<?> createNonNullableSingle(int type, IAllocationSettings allocationSettings) {
		// The int type code is converted once, and the switch picks a dictionary specialised for
		// the element type.
		final ExtendedContentType extType = ExtendedContentType.fromType(type);
		switch (extType) {
		case INTEGER_ARRAY:
			return new AChristmasDictionaryArray.ChristmasDictionaryIntegerArray(allocationSettings);
		case LONG_ARRAY:
			return new AChristmasDictionaryArray.ChristmasDictionaryLongArray(allocationSettings);
		case FLOAT_ARRAY:
			return new AChristmasDictionaryArray.ChristmasDictionaryFloatArray(allocationSettings);
		case DOUBLE_ARRAY:
			return new AChristmasDictionaryArray.ChristmasDictionaryDoubleArray(allocationSettings);
		// Boolean, string and object arrays have no dedicated class and share the object-array
		// dictionary.
		case BOOLEAN_ARRAY:
		case STRING_ARRAY:
		case OBJECT_ARRAY:
			return new AChristmasDictionaryArray.ChristmasDictionaryObjectArray(allocationSettings);
		case INTEGER:
			return new ChristmasDictionaryInteger();
		case LONG:
			return new ChristmasDictionaryLong();
		case FLOAT:
			return new ChristmasDictionaryFloat();
		case DOUBLE:
			return new ChristmasDictionaryDouble();
		case STRING:
			return new ChristmasDictionary.ChristmasDictionaryString();
		// Boolean and object scalars share the generic dictionary.
		case BOOLEAN:
		case OBJECT:
			return new ChristmasDictionary<>();
		default:
			// Any other content type still gets a dictionary: array types get the object-array
			// one, everything else the generic one.
			return extType.isArray() ? new AChristmasDictionaryArray.ChristmasDictionaryObjectArray(allocationSettings) : new ChristmasDictionary<>();
		}
	}

	@Override
	public IWritableDictionary<?> createSingle(final int type, final IAllocationSettings allocationSettings) {
		final IWritableDictionary<?> dicoNonNullableSingle = createNonNullableSingle(type, allocationSettings);
		// Nullability comes from the type code and is added as a wrapper, so
		// createNonNullableSingle never has to handle it.
		return Types.isNullable(type) ? NullableDictionary.wrap(dicoNonNullableSingle) : dicoNonNullableSingle;
	}


	@SuppressWarnings("unchecked")
	public static <T> IWritableDictionary<T> wrapDicRecursively(final IWritableDictionary<? extends T> dic, final int[] mapping) {
		// Only three dictionary kinds are accepted, tested in this order: fixed-length
		// integer-array dictionaries, permutation dictionaries, and shared delegates.
		if (dic instanceof AFixedLengthIntegerArrayDictionary) {
			// case of a fixed length integer array dictionary
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.fine("Creating a permuted dictionary over a standard dictionary, with mapping " + Arrays.toString(mapping));
			}
			return (IWritableDictionary<T>) new IntegerArrayPermutationDictionary((AFixedLengthIntegerArrayDictionary)dic, mapping);
		} else if (dic instanceof IntegerArrayPermutationDictionary) {
			// case of IntegerArrayPermutationDictionary
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.fine("Creating a permuted dictionary over another one, with mapping " + Arrays.toString(mapping));
			}
			final IntegerArrayPermutationDictionary permutatedDic = (IntegerArrayPermutationDictionary)dic;
			// A permutation over an existing permutation dictionary stacks a new layer on top of
			// it rather than replacing it.
			return (IWritableDictionary<T>) new IntegerArrayPermutationDictionary(permutatedDic, mapping);
		} else if (dic instanceof SharedDelegateDictionary) {
			// case of SharedDelegateDictionary : recurse on the underlying, then
			// wrap again
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.fine("Creating a shared permuted dictionary, with mapping " + Arrays.toString(mapping));
			}
			final SharedDelegateDictionary<T> sharedDic = (SharedDelegateDictionary<T>) dic;
			final IWritableDictionary<T> underlyingDic = sharedDic.getUnderlying();
			// The recursive result is wrapped again with the original lock, so the new dictionary
			// keeps the same shared locking as the one it replaces.
			return new SharedDelegateDictionary<>(wrapDicRecursively(underlyingDic, mapping), sharedDic.getLock());
		} else {
			// Any other dictionary class fails here, including a shared delegate whose underlying
			// dictionary is unsupported.
			throw new UnsupportedOperationException(dic.getClass().getName() + " is not supported as underlying dictionary yet.");
		}
	}

}
