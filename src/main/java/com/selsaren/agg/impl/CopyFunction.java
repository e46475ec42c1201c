/*
 * Builds copy aggregations whose aggregated type equals the source type, so each destination slot
 * gets the source value unchanged instead of a combination of values. createAggregation first
 * calls getAggregatedType, which rejects dictionary types. It then picks a typed aggregation class
 * by primitive kind and nullability, and uses an object aggregation for non-primitive types,
 * nullable booleans and any unlisted kind. Each aggregation supplies a chunk factory for its
 * storage and returns bindings whose copy moves one value from a reader position to a writer
 * position. Nullable primitive kinds wrap the primitive binding in a decorator that handles null
 * slots first, and every binding throws on aggregate and disaggregate.
 */
package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.ChunkFactories;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;

import java.util.Collections;

/**
 * Implementation of an aggregation function that copies its input.
 *
 */
public class CopyFunction extends AAggregationFunction {

	/** Serial version UID */
	private static final long serialVersionUID = 60000L;

	/** Plugin key of this implementation */
	public static final String PLUGIN_KEY = "COPY";

	public CopyFunction(){
		super(PLUGIN_KEY);
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(int sourceType) {
		// Dictionary source types are refused by throwing the exception built by
		// unsupportedSourceType, so no aggregation is ever created for them.
		if (Types.isDictionary(sourceType)) {
			throw unsupportedSourceType(sourceType);
		}
		// Every other type maps to itself, and each aggregation constructor below asserts exactly
		// this equality.
		return sourceType;
	}

	@Override
	public IAggregation createAggregation(String fieldName, int sourceType) {
		final int type = getAggregatedType(sourceType);

		// Non-primitive aggregated types are stored and copied as plain objects.
		if (!Types.isPrimitive(type)) {
			return new CopyAggregationObject(fieldName, this, sourceType, type);

		} else {
			// Primitive types are dispatched on their content kind, and within each kind
			// nullability picks the class; for example, TYPE_LONG_NULLABLE yields
			// CopyAggregationLongNullable and TYPE_LONG yields CopyAggregationLong.
			switch (ExtendedContentType.fromType(type)) {
			case DOUBLE:
				return Types.isNullable(type)
						? new CopyAggregationDoubleNullable(fieldName, this, sourceType)
						: new CopyAggregationDouble(fieldName, this, sourceType);
			case FLOAT:
				return Types.isNullable(type)
						? new CopyAggregationFloatNullable(fieldName, this, sourceType)
						: new CopyAggregationFloat(fieldName, this, sourceType);
			case LONG:
				return Types.isNullable(type)
						? new CopyAggregationLongNullable(fieldName, this, sourceType)
						: new CopyAggregationLong(fieldName, this, sourceType);
			case INTEGER:
				return Types.isNullable(type)
						? new CopyAggregationIntNullable(fieldName, this, sourceType)
						: new CopyAggregationInt(fieldName, this, sourceType);
			case BOOLEAN:
				// Nullable booleans have no dedicated class and go through the object aggregation,
				// which copies them with the object read and write.
				return Types.isNullable(type)
						? new CopyAggregationObject(fieldName, this, sourceType, type)
						: new CopyAggregationBoolean(fieldName, this, sourceType);

			default:
				break;
			}
		}

		// Reached for primitive kinds the switch does not list; they are also copied as objects.
		return new CopyAggregationObject(fieldName, this, sourceType, type);
	}

	/**
	 * Creates a new copy aggregation for the given source type.
	 */
	public static IAggregation createAggregation(final int sourceType) {
		// Looks up the function registered under COPY and delegates to its list-and-array
		// overload, with a single field named copy and the given source type.
		final IAggregationFunction fun = (IAggregationFunction) IGenericAggregationFunction.getFunction(CopyFunction.PLUGIN_KEY);
		return fun.createAggregation(
				Collections.singletonList("copy"),
				new int[] {sourceType});
	}

	/**
	 * long aggregation implementation for a copy aggregation function.
	 */
	protected static class CopyAggregationLong extends AAggregation<CopyFunction> {
		public CopyAggregationLong(String fieldName, final CopyFunction aggFun, final int sourceType) {
			super(
					fieldName,
					aggFun,
					Types.TYPE_LONG,
					Types.TYPE_LONG);

			// Checked only when assertions are enabled; otherwise sourceType is ignored, because
			// the constructor always passes its fixed type as both the source and the aggregated
			// type.
			assert sourceType == Types.TYPE_LONG :
					getClass().getSimpleName() + " is a copy-type function, "
							+ "which means its source type and aggregated type must be equal.";
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			// The false flag goes with the non-nullable type; the nullable long variant passes
			// true to the same factory.
			return ChunkFactories.longChunkFactory(isTransient, allocationSettings, false);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			// Source and aggregates share one type, so binding either of them gives the same
			// primitive copy.
			return new CopyBindingLong(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new CopyBindingLong(source, destination);
		}
	}

	/**
	 * int aggregation implementation for a copy aggregation function.
	 */
	protected static class CopyAggregationInt extends AAggregation<CopyFunction> {
		public CopyAggregationInt(String fieldName, final CopyFunction aggFun, final int sourceType) {
			super(
					fieldName,
					aggFun,
					Types.TYPE_INT,
					Types.TYPE_INT);

			assert sourceType == Types.TYPE_INT :
					getClass().getSimpleName() + " is a copy-type function, "
							+ "which means its source type and aggregated type must be equal.";
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return ChunkFactories.intChunkFactory(isTransient, allocationSettings, false);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new CopyBindingInt(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new CopyBindingInt(source, destination);
		}
	}

	/**
	 * Handles only the non-nullable boolean type; its factory takes no nullability flag, and
	 * createAggregation sends nullable booleans to CopyAggregationObject instead.
	 */
	protected static class CopyAggregationBoolean extends AAggregation<CopyFunction> {
		public CopyAggregationBoolean(String fieldName, final CopyFunction aggFun, final int sourceType) {
			super(
					fieldName,
					aggFun,
					Types.TYPE_BOOLEAN,
					Types.TYPE_BOOLEAN);

			assert sourceType == Types.TYPE_BOOLEAN :
					getClass().getSimpleName() + " is a copy-type function, "
							+ "which means its source type and aggregated type must be equal.";
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return ChunkFactories.booleanChunkFactory(isTransient, allocationSettings);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new CopyBindingBoolean(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new CopyBindingBoolean(source, destination);
		}
	}

	/**
	 * Uses the same long storage as CopyAggregationLong with the nullable flag set, and wraps its
	 * bindings so that null source slots are written as null.
	 */
	protected static class CopyAggregationLongNullable extends AAggregation<CopyFunction> {
		public CopyAggregationLongNullable(String fieldName, final CopyFunction aggFun, final int sourceType) {
			super(
					fieldName,
					aggFun,
					Types.TYPE_LONG_NULLABLE,
					Types.TYPE_LONG_NULLABLE);

			assert sourceType == Types.TYPE_LONG_NULLABLE :
					getClass().getSimpleName() + " is a copy-type function, "
							+ "which means its source type and aggregated type must be equal.";
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return ChunkFactories.longChunkFactory(isTransient, allocationSettings, true);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			// The decorator must wrap a primitive copy binding, because it reads that binding's
			// input and output to test and write nulls.
			return new NullableCopyBindingDecorator(new CopyBindingLong(source, destination));
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new NullableCopyBindingDecorator(new CopyBindingLong(source, destination));
		}
	}

	/**
	 * Follows the nullable long pattern with int storage and the int copy binding inside the
	 * decorator.
	 */
	protected static class CopyAggregationIntNullable extends AAggregation<CopyFunction> {
		public CopyAggregationIntNullable(String fieldName, final CopyFunction aggFun, final int sourceType) {
			super(
					fieldName,
					aggFun,
					Types.TYPE_INT_NULLABLE,
					Types.TYPE_INT_NULLABLE);

			assert sourceType == Types.TYPE_INT_NULLABLE :
					getClass().getSimpleName() + " is a copy-type function, "
							+ "which means its source type and aggregated type must be equal.";
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return ChunkFactories.intChunkFactory(isTransient, allocationSettings, true);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new NullableCopyBindingDecorator(new CopyBindingInt(source, destination));
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new NullableCopyBindingDecorator(new CopyBindingInt(source, destination));
		}
	}

	protected static class CopyAggregationDouble extends AAggregation<CopyFunction> {
		public CopyAggregationDouble(String fieldName, final CopyFunction aggFun, final int sourceType) {
			super(
					fieldName,
					aggFun,
					Types.TYPE_DOUBLE,
					Types.TYPE_DOUBLE);

			assert sourceType == Types.TYPE_DOUBLE :
					getClass().getSimpleName() + " is a copy-type function, "
							+ "which means its source type and aggregated type must be equal.";
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return ChunkFactories.doubleChunkFactory(isTransient, allocationSettings, false);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new CopyBindingDouble(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new CopyBindingDouble(source, destination);
		}
	}

	protected static class CopyAggregationFloat extends AAggregation<CopyFunction> {
		public CopyAggregationFloat(String fieldName, final CopyFunction aggFun, final int sourceType) {
			super(
					fieldName,
					aggFun,
					Types.TYPE_FLOAT,
					Types.TYPE_FLOAT);

			assert sourceType == Types.TYPE_FLOAT :
					getClass().getSimpleName() + " is a copy-type function, "
							+ "which means its source type and aggregated type must be equal.";
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return ChunkFactories.floatChunkFactory(isTransient, allocationSettings, false);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new CopyBindingFloat(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new CopyBindingFloat(source, destination);
		}
	}

	/**
	 * Follows the nullable long pattern with double storage and the double copy binding inside the
	 * decorator.
	 */
	protected static class CopyAggregationDoubleNullable extends AAggregation<CopyFunction> {
		public CopyAggregationDoubleNullable(String fieldName, final CopyFunction aggFun, final int sourceType) {
			super(
					fieldName,
					aggFun,
					Types.TYPE_DOUBLE_NULLABLE,
					Types.TYPE_DOUBLE_NULLABLE);

			assert sourceType == Types.TYPE_DOUBLE_NULLABLE :
					getClass().getSimpleName() + " is a copy-type function, "
							+ "which means its source type and aggregated type must be equal.";
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return ChunkFactories.doubleChunkFactory(isTransient, allocationSettings, true);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new NullableCopyBindingDecorator(new CopyBindingDouble(source, destination));
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new NullableCopyBindingDecorator(new CopyBindingDouble(source, destination));
		}
	}

	/**
	 * Follows the nullable long pattern with float storage and the float copy binding inside the
	 * decorator.
	 */
	protected static class CopyAggregationFloatNullable extends AAggregation<CopyFunction> {
		public CopyAggregationFloatNullable(String fieldName, final CopyFunction aggFun, final int sourceType) {
			super(
					fieldName,
					aggFun,
					Types.TYPE_FLOAT_NULLABLE,
					Types.TYPE_FLOAT_NULLABLE);

			assert sourceType == Types.TYPE_FLOAT_NULLABLE :
					getClass().getSimpleName() + " is a copy-type function, "
							+ "which means its source type and aggregated type must be equal.";
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return ChunkFactories.floatChunkFactory(isTransient, allocationSettings, true);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new NullableCopyBindingDecorator(new CopyBindingFloat(source, destination));
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new NullableCopyBindingDecorator(new CopyBindingFloat(source, destination));
		}
	}

	protected static class CopyAggregationObject extends AAggregation<CopyFunction> {
		public CopyAggregationObject(String fieldName, CopyFunction aggFun, int sourceType, int aggregatedType) {
			super(fieldName, aggFun, sourceType, aggregatedType);

			// Unlike the typed classes, this class takes both types from the caller, so this
			// assert is where unequal types passed by createAggregation would be caught.
			assert sourceType == aggregatedType :
					getClass().getSimpleName() + " is a copy-type function, "
							+ "which means its source type and aggregated type must be equal.";
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			// Values go to an object chunk whatever the type, which lets nullable booleans and
			// non-primitive kinds share this class.
			return ChunkFactories.objectChunkFactory(isTransient, allocationSettings);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new CopyBindingObject(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new CopyBindingObject(source, destination);
		}
	}

	/**
	 * Copy binding decorator for nullable types. Null checking needs to be done before
	 * the actual copy of data. Hence why this class is needed.
	 */
	protected static class NullableCopyBindingDecorator extends AAggregationBinding {

		/**
		 * The un-decorated copy binding corresponding to a non-nullable type.
		 */
		final protected ACopyBinding nonNullableBinding;

		/**
		 * Takes an ACopyBinding rather than any binding, because copy needs its input and output
		 * fields.
		 */
		protected NullableCopyBindingDecorator(ACopyBinding nonNullableBinding) {
			this.nonNullableBinding = nonNullableBinding;
		}

		@Override
		public final void copy(int from, int to) {
			// A null source slot is written as a null object and skips the typed read; for
			// example, copying a null long from position 3 to 7 stores null at 7. Non-null slots
			// go through the wrapped typed copy.
			if(nonNullableBinding.input.isNull(from)){
				nonNullableBinding.output.write(to, null);
			} else {
				this.nonNullableBinding.copy(from, to);
			}
		}

		@Override
		public void aggregate(int from, int to) {
			// Like the wrapped binding, the decorator supports only copy.
			throw new UnsupportedOperationException("Cannot aggregate with a copy binding");
		}

		@Override
		public void disaggregate(int from, int to) {
			throw new UnsupportedOperationException("Cannot disaggregate with a copy binding");
		}
	}


	/**
	 * Base class for copy aggregation bindings.
	 */
	protected static abstract class ACopyBinding extends AAggregationBinding {
		/**
		 * Reader and writer stay open to subclasses and to NullableCopyBindingDecorator, which
		 * tests input for nulls and writes to output directly.
		 */
		protected final IArrayReader input;
		protected final IArrayWriter output;

		protected ACopyBinding(IArrayReader input, IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void aggregate(int from, int to) {
			// Copy bindings never combine values, so aggregate and disaggregate always throw; each
			// typed subclass implements only copy.
			throw new UnsupportedOperationException("Cannot aggregate with a copy binding");
		}

		@Override
		public void disaggregate(int from, int to) {
			throw new UnsupportedOperationException("Cannot disaggregate with a copy binding");
		}
	}
	/**
	 * Aggregation binding for int copy
	 */
	public static class CopyBindingInt extends ACopyBinding {
		protected CopyBindingInt(IArrayReader input, IArrayWriter output) {
			super(input, output);
		}

		@Override
		public void copy(int from, int to) {
			// Moves one value through the int-typed read and write accessors; the boolean, long,
			// float and double bindings below follow the same pattern with their own accessors.
			output.writeInt(to, input.readInt(from));
		}
	}

	/**
	 * Aggregation binding for boolean copy
	 */
	public static class CopyBindingBoolean extends ACopyBinding {
		protected CopyBindingBoolean(IArrayReader input, IArrayWriter output) {
			super(input, output);
		}

		@Override
		public void copy(int from, int to) {
			output.writeBoolean(to, input.readBoolean(from));
		}
	}

	/**
	 * Aggregation binding for long copy
	 */
	public static class CopyBindingLong extends ACopyBinding {
		protected CopyBindingLong(IArrayReader input, IArrayWriter output) {
			super(input, output);
		}

		@Override
		public void copy(int from, int to) {
			output.writeLong(to, input.readLong(from));
		}
	}

	/**
	 * Aggregation binding for float copy
	 */
	public static class CopyBindingFloat extends ACopyBinding {
		protected CopyBindingFloat(IArrayReader input, IArrayWriter output) {
			super(input, output);
		}

		@Override
		public void copy(int from, int to) {
			output.writeFloat(to, input.readFloat(from));
		}
	}

	/**
	 * Aggregation binding for double copy
	 */
	public static class CopyBindingDouble extends ACopyBinding {
		protected CopyBindingDouble(IArrayReader input, IArrayWriter output) {
			super(input, output);
		}

		@Override
		public void copy(int from, int to) {
			output.writeDouble(to, input.readDouble(from));
		}
	}

	/**
	 * Aggregation binding for object copy
	 */
	public static class CopyBindingObject extends ACopyBinding {
		protected CopyBindingObject(IArrayReader input, IArrayWriter output) {
			super(input, output);
		}

		@Override
		public void copy(int from, int to) {
			// Generic path: whatever object read returns at from is written unchanged at to.
			output.write(to, input.read(from));
		}
	}

	/**
	 * Aggregation binding for vector copy
	 */
	public static class CopyBindingVector extends AVectorAggregationBinding {

		/**
		 * Extends the vector binding base rather than ACopyBinding, so it implements the doCopy,
		 * doAggregate and doDisaggregate hooks instead of the public methods.
		 */
		public CopyBindingVector(IArrayReader input, IArrayWriter output) {
			super(input, output);
		}
		@Override
		public void doCopy(int from, int to) {
			// Writes the input vector read at from as a read-only aggregate at to.
			writeReadOnlyAggregate(to, readInput(from)); 
		}

		@Override
		protected void doAggregate(int fromPosition, int toPosition) {
			// As with the other copy bindings, only copy is supported.
			throw new UnsupportedOperationException("Cannot aggregate with a copy binding");
			
		}

		@Override
		protected void doDisaggregate(int fromPosition, int toPosition) {
			throw new UnsupportedOperationException("Cannot disaggregate with a copy binding");
			
		}
	}
}
