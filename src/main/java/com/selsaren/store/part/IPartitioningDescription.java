package com.selsaren.store.part;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.ConfigurationException;
import com.syvirel.fwk.IClone;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Description of the way a store can be partitioned.
 */
public interface IPartitioningDescription extends IClone<IPartitioningDescription> {

	/** Separator used in {@link IPartitioning} to separate different levels */
	public static final String SUB_PARTITIONING_SEPARATOR = "|";

	/**
	 * Returns the ordered list of partition function definitions.
	 * There is one function per partitioning field.
	 */
	List<IPartitioningFunctionDescription> getPartitioningFunctions();

	/**
	 * Field names line up by index with getPartitioningFunctions, and toHumanString pairs them
	 * position by position.
	 */
	List<String> getPartitioningFields();

	/**
	 * Returns a <em>human-readable</em> representation of the partitioning.
	 */
	public default String toHumanString() {
		final List<String> fields = getPartitioningFields();
		final List<IPartitioningFunctionDescription> functions = getPartitioningFunctions();
		// Each field is rendered by the function at the same index, so there must be at least as
		// many functions as fields. Renderings are joined with " | ", and no fields gives an empty
		// string.
		return IntStream.range(0, fields.size())
				.mapToObj(i -> functions.get(i).toHumanString(fields.get(i)))
				.collect(Collectors.joining(" | "));
	}

	/**
	 * Creates a new {@code Partitioning} instance from this description.
	 *
	 * @param availableFields A description of the data structure whose partitioning will
	 *                        be described.
	 * @param dictionaryProvider A dictionary provider. May only be called when building the
	 *        {@link Partitioning}; after that, it may not be called.
	 */
	public IPartitioning toPartitioning(IPartitioningFormat availableFields,
			Function<String, ? extends IWritableDictionary<?>> dictionaryProvider);

	/**
	 * Validates the partitioning against the given definition of the data structure whose
	 * partitioning it describes.
	 *
	 * @param format The definition to validate the partitioning against.
	 *
	 * @throws ConfigurationException if the partitioning is not valid with respect to the
	 *         given format.
	 */
	public void validate(final IPartitioningFormat.IStorePartitioningFormat format) throws ConfigurationException;

	/**
	 * Returns true if the provided field is used in the partitioning.
	 * @param fieldName
	 * @return true if the provided field is used in the partitioning
	 */
	public boolean isUsedForPartitioning(String fieldName);

}
