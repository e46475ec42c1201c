package com.selsaren.store.part;

/**
 * Builder helper API used in {@link ICanPartition DSL} to help partitioning configuration for {@link IDatastoreSchemaDescription#partition(String...)}
 *
 *
 */
public interface IPartitioningNodeDescriptionBuilder {

	/**
	 * Generic builder to create {@link IPartitioningDescription}
	 *
	 */
	public interface IDescriptionBuilder<ParentT>
			extends ICanHaveField<ParentT>, ICanHaveSpecialPartitioningRule<ParentT>, ICanAddSpecialPartitioningRule<ParentT>,
			ICanHaveDefaultPartitioning<ParentT>, ICanAddSubPartitioning<ParentT> {
		// No need to override, interfaces are sufficient
	}

	/**
	 * Given a field how do we partition on it
	 *
	 * @see PartitioningDescriptionBuilder
	 *
	 */
	public interface ICanHaveField<ParentT> {

		/**
		 * Generated {@link IPartitioningDescriptionNode} won't be terminated
		 *
		 * @param field used for partitioning
		 * @return {@link ICanHaveSpecialPartitioningRule}
		 */
		ICanHaveSpecialPartitioningRule<ParentT> withPartitioningOn(String field);

		/**
		 * Generated {@link IPartitioningDescriptionNode} will itself be a terminal one
		 *
		 * @return parent descriptionBuilder
		 */
		ParentT withSinglePartition();


		/**
		 * @param field used for modulo partitioning
		 * @param modulo
		 * @see #useModuloPartitioning(int, String...)
		 * @return newly created {@link ICanAddSubPartitioning}.
		 */
		ICanAddSubPartitioning<ParentT> useModuloPartitioning(String field, int modulo);
		
		/**
		 * Helper to call {@link #useModuloPartitioning(String, int)} with one on each elements in fields.
		 *
		 * @param modulo
		 * @param fields
		 * @return newly created {@link ICanAddSubPartitioning}.
		 */
		ICanAddSubPartitioning<ParentT> useModuloPartitioning(final int modulo, String... fields);

		/**
		 * Helper to call {@link ICanAddSubPartitioning#withModuloPartitioningOnAvailableKeyFields(int)} for configuration on first partitioning step.<br>
		 *
		 * @param modulo
		 * @return parentDescriptionBuilder
		 */
		ParentT useModuloPartitioningOnAvailableKeyFields(int modulo);

		/**
		 * @param field the partitioning field
		 * @return newly created {@link ICanAddSubPartitioning}.
		 */
		ICanAddSubPartitioning<ParentT> useValuePartitioningOn(String field);


	}

	/**
	 * Add at least one special partitioning rule
	 *
	 * @see PartitioningDescriptionBuilder
	 *
	 */
	public interface ICanHaveSpecialPartitioningRule<ParentT> {

		/**
		 * Register a special values rule ( that branched on specific value rather than using default partitioning function )
		 *
		 * @param values
		 * @return {@link ICanHaveField}
		 */
		ICanHaveField<ICanAddSpecialPartitioningRule<ParentT>> forValues(Object... values);

		/**
		 * Helper method same as {@link #forValues(Object...)}
		 * @param value
		 * @return {@link ICanHaveField}
		 * @see {@link #forValues(Object...)}
		 */
		default ICanHaveField<ICanAddSpecialPartitioningRule<ParentT>> forValue(Object value) {
			// Because value is typed Object, it is passed as a single varargs element, even when
			// it is itself an array. The rule therefore always covers exactly that one value.
			return forValues(value);
		}

		/**
		 * Define a special rule for {@code values} that lead to a specific partitioning rule
		 *
		 * @param values special input on which case filter {@code values}
		 * @return {@link ICanAddSpecialPartitioningRule}
		 *
		 */
		default ICanAddSpecialPartitioningRule<ParentT> useSinglePartitionForValues(Object... values) {
			// forValues returns a field builder whose parent is ICanAddSpecialPartitioningRule, so
			// withSinglePartition lands back where more value rules or forOthers can follow. The
			// listed values all go to one terminal partition instead of the default function.
			return forValues(values).withSinglePartition();
		}

		/**
		 * Define a special rule for {@code values} that lead to a specific partitioning rule
		 *
		 * @param value special input on which case filter {@code value}
		 * @return {@link ICanAddSpecialPartitioningRule}
		 *
		 */
		default ICanAddSpecialPartitioningRule<ParentT> useSinglePartitionForValue(Object value) {
			// The single value becomes a one-element varargs array and goes through the same path
			// as several values, so both forms register rules identically.
			return useSinglePartitionForValues(value);
		}
	}

	/**
	 * Add at least one special partitioning rule
	 *
	 * @see PartitioningDescriptionBuilder
	 *
	 * @param <ParentT>
	 */
	public interface ICanAddSpecialPartitioningRule<ParentT> extends ICanHaveSpecialPartitioningRule<ParentT> {

		/**
		 * Set global default partitioning
		 *
		 * @return {@link ICanHaveDefaultPartitioning}
		 */
		ICanHaveDefaultPartitioning<ParentT> forOthers();

	}

	/**
	 * Default partitioning after special values has been defined and applied
	 *
	 */
	public interface ICanHaveDefaultPartitioning<ParentT> {

		/**
		 * @param partitioningModulus
		 * @see ICanAddSubPartitioning#withModuloPartitioning(String, int)
		 */
		ICanAddSubPartitioning<ParentT> useModuloPartitioning(int partitioningModulus);

		/**
		 *
		 * @return newly created {@link ICanAddSubPartitioning}.
		 */
		ICanAddSubPartitioning<ParentT> useValuePartitioning();

		/**
		 * Apply no partitioning but a recursive modulo partitioning that lead to same result for all partitions.
		 * Be careful you might run out of count dimension for advanced query.
		 *
		 * @return newly created {@link ICanAddSubPartitioning}.
		 */
		ICanAddSubPartitioning<ParentT> useConstantPartitioning();

		/**
		 * Generated {@link IPartitioningDescriptionNode} will be terminal.<br>
		 *
		 * @return parentDescription builder
		 */
		ParentT useSinglePartition();
	}

	/**
	 * Adds a sub partitioning on the next level
	 *
	 * Or terminate builder
	 *
	 */
	public interface ICanAddSubPartitioning<ParentT> {

		/**
		 *
		 * @return parent description builder
		 */
		ParentT end();

		/**
		 * Apply to all available Key fields.<br>
		 * if no keyFields are available, simply do nothing<br>
		 * <br>
		 * Allow DSL described:<br>
		 * <code>
		 * datastoreDescription
		 * .withSinglePartitioning()
		 * .withSubPartitioning()
		 * .partitionOn(PARTITION_NAME).onValues(VALUE_1).withSinglePartition()
		 * .useModuloPartitioningOnAvailableKeyFields().withModuloPartitioning()
		 * .end()
		 * </code>
		 * with 'Key1' and 'Key2' as available keyFields
		 * <code>
		 * datastoreDescription
		 * .withSinglePartitioning()
		 * .withSubPartitioning()
		 * .partitionOn(PARTITION_NAME).onValues(VALUE_1).withSinglePartition()
		 * .useModuloPartitioning(31, "Key1").withModuloPartitioning(31, "Key2")
		 * .end()
		 * </code>
		 *
		 * @param modRate
		 * @return parent description builder
		 */
		ParentT withModuloPartitioningOnAvailableKeyFields(final int modRate);

		/**
		 * Create a modulo at a specified level and chain further partitioning on
		 * the next level
		 *
		 * @param partitioningField
		 * @param partitioningModulus
		 * @return {@link ICanAddSubPartitioning}
		 */
		ICanAddSubPartitioning<ParentT> withModuloPartitioning(String partitioningField, int partitioningModulus);

		/**
		 * Will do a modulo partitioning on each fields
		 *
		 * @param partitioningModulus
		 * @param partitioningFields
		 * @return {@link ICanAddSubPartitioning}
		 */
		ICanAddSubPartitioning<ParentT> withModuloPartitioning(final int partitioningModulus, String... partitioningFields);

		/**
		 * Of on values partitioning using the internal id of values to partition
		 *
		 * @param partitioningFields
		 * @return {@link ICanAddSubPartitioning}
		 */
		ICanAddSubPartitioning<ParentT> withValuePartitioningOn(String partitioningFields);
	}

}
