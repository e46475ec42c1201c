/*
 * Fluent builder steps that set a store's partitioning and return R so calls can chain;
 * withPartitioningOn instead opens a special-value rule step.
 */
package com.selsaren.store.part;

public interface ICanPartition<R> {

	R withPartitioning(String partitioning);

	R withValuePartitioningOn(String field);

	R withModuloPartitioning(String field, int modulo);

	R withModuloPartitioning(int modulo, String... fields);

	IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule<R> withPartitioningOn(String field);
}
