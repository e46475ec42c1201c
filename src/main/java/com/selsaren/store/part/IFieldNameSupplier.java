/*
 * Supplies the human-readable name for a field index, as an int-to-String function.
 */
package com.selsaren.store.part;

import java.util.function.IntFunction;

@FunctionalInterface
public interface IFieldNameSupplier extends IntFunction<String> {
	@Override
	String apply(int fieldIndex);
}
