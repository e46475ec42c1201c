package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.util.function.MemoizingFunction;
import com.syvirel.biz.pivot.context.subcube.visitor.IDictionarizedFilterVisitor;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Implementation of the {@link IDictionarizedFilterVisitor} API for {@link AIndexedAggregateProviderBase} implementations.
 *
 */
public abstract class AIndexedFilterCompiler<T> implements IDictionarizedFilterVisitor<Function<T, IBitmap>> {

	/** Get the IBitmapIndex associated with the given T */
	protected abstract IBitmapIndex getBitmapMatcher(T state);

	/** The FalseBitmap instance */
	protected abstract IBitmap falseBitmap();
	/** The TrueBitmap instance */
	protected abstract IBitmap trueBitmap();

	/** Bit mask limiting how often the interruption status is checked */
	protected static final int INTERRUPTION_MASK = 0b1111111;

	/**
	 * Check whether there is a thread interruption pending.
	 *
	 * @param i The iterator, to reduce the number of time the interruption status is checked.
	 */
	protected static void checkInterruption(int i) {
		// The mask is 127, so interruption is checked only when the low seven bits are all set (i
		// = 127, 255, ...), once every 128 iterations.
		if ((i & INTERRUPTION_MASK) == INTERRUPTION_MASK) {
			CancellationUtils.checkCurrentInterruption();
		}
	}

	/**
	 * Wrap the Function to memoize its result for a given state
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected Function<T, IBitmap> memoize(Function<T, IBitmap> toMemoize) {
		// Special case for TRUE: no need to memoize
		if (toMemoize == alwaysTrue()) {
			// The true and false constants are returned unwrapped so that identity checks against
			// alwaysTrue() and alwaysFalse() keep working.
			return (Function) alwaysTrue();
		}

		// Special case for FALSE: no need to memoize
		if (toMemoize == alwaysFalse()) {
			return (Function) alwaysFalse();
		}

		return new MemoizingFunction<>(toMemoize);
	}

	@Override
	public Function<T, IBitmap> and(Function<T, IBitmap> v1, Function<T, IBitmap> v2) {
		return t -> {

			IBitmap b1 = v1.apply(t);
			IBitmap b2 = v2.apply(t);

			// Bitmaps are compared by identity with the shared true and false instances; false
			// absorbs an AND and true is neutral.
			if (b1 == falseBitmap() || b2 == falseBitmap()) {
				return falseBitmap();
			} else if (b1 == trueBitmap()) {
				return b2;
			} else if (b2 == trueBitmap()) {
				return b1;
			} else {
				return b1.and(b2);
			}
		};
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public Function<T, IBitmap> and(List<Function<T, IBitmap>> values) {
		
		// Default implementation, override for performance
		// Depends on the actual IBitmap implementation
		BitmapLogicalOperation and = (op1, op2, result) -> {
			if (result == null) {
				return op1.and(op2);
			} else {
				op1.and(op2, result);
				return result;
			}
		};

		// For AND, true is neutral and false is absorbing.
		return memoize(index -> logical(index, values, and, (Function) alwaysTrue(), (Function) alwaysFalse()));
	}

	@FunctionalInterface
	protected interface BitmapLogicalOperation {
		/**
		 * Apply the logical operation.
		 *
		 * @param op1 Current bitmap, used by the operator to compute the logical operation.
		 * @param op2 Current bitmap, used by the operator to compute the logical operation.
		 * @param dst bitmap destination, to reuse object referred by this bitmap. May be null.
		 *
		 * @return The destination bitmap for the operation.
		 */
		IBitmap apply(IBitmap op1, IBitmap op2, IBitmap dst);
	}

	@Override
	public Function<T, IBitmap> or(Function<T, IBitmap> v1, Function<T, IBitmap> v2) {
		return t -> {

			IBitmap b1 = v1.apply(t);
			IBitmap b2 = v2.apply(t);

			// True absorbs an OR and false is neutral.
			if (b1 == trueBitmap() || b2 == trueBitmap()) {
				return trueBitmap();
			} else if (b1 == falseBitmap()) {
				return b2;
			} else if (b2 == falseBitmap()) {
				return b1;
			} else {
				return b1.or(b2);
			}
		};
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public Function<T, IBitmap> or(List<Function<T, IBitmap>> values) {

		// Default implementation, override for performance
		// Depends on the actual IBitmap implementation
		BitmapLogicalOperation or = (op1, op2, result) -> {
			if (result == null) {
				return op1.or(op2);
			} else {
				op1.or(op2, result);
				return result;
			}
		};

		// For OR, the roles are swapped: false is neutral and true is absorbing.
		return memoize(index -> logical(index, values, or, (Function) alwaysFalse(), (Function) alwaysTrue()));
	}

	/**
	 * Finds the subset of functions which has to be applied according to the given absorbing and idempotent elements.
	 *
	 * @param t              The current state.
	 * @param values         List of values used by this step.
	 * @param operator       Operator used to execute logical operation.
	 * @param toIgnore       Idempotent element. An idempotent element is an element that does not impact the result.
	 * @param toAbort        Absorbing element. An absorbing element is an element that ensure that the result will be at the end absorbing.
	 *
	 * @return The bitmap resulting from the execution of the operator.
	 */

	protected IBitmap logical(
			T t,
			List<Function<T, IBitmap>> values,
			BitmapLogicalOperation operator,
			Function<T, IBitmap> toIgnore,
			Function<T, IBitmap> toAbort) {

		// No need to iterate on all bitmaps
		if (values.size() == 0) {
			// An empty list yields the neutral element of the operation.
			return toIgnore.apply(t);
		}

		// Each test may evaluate the function for t, so repeated tests rely on memoization to
		// avoid recomputing bitmaps.
		Predicate<Function<T, IBitmap>> shouldIgnore = f -> f == toIgnore || f.apply(t) == toIgnore.apply(t);
		Predicate<Function<T, IBitmap>> shouldAbort = f -> f == toAbort || f.apply(t) == toAbort.apply(t);

		int i = 0;

		// Find the first non-neutral bitmap function and checks whether the resulting bitmap is absorbing.
		Function<T, IBitmap> firstSupplier = values.get(0);

		// Skips leading neutral functions, leaving i just past the first one that is not neutral,
		// or at the end.
		do {
			firstSupplier = values.get(i);
			i++;
		} while (shouldIgnore.test(firstSupplier) && i < values.size());

		// Only neutral elements: return the neutral value
		if (shouldIgnore.test(firstSupplier)) {
			return toIgnore.apply(t);
		}

		// Checks whether the resulting value is absorbing.
		if (shouldAbort.test(firstSupplier)) {
			return toAbort.apply(t);
		}

		// Only a single element: return the first one.
		if (i == values.size()) {
			// Only one function is left, so its bitmap is the result with no operation.
			return firstSupplier.apply(t);
		}

		// Find the second non-neutral bitmap function and checks whether the resulting bitmap is absorbing.
		IBitmap firstBitmap = firstSupplier.apply(t);
		Function<T, IBitmap> secondSupplier;

		do {
			secondSupplier = values.get(i);
			i++;
		} while (shouldIgnore.test(secondSupplier) && i < values.size());

		// Only neutral elements: return the first one
		if (shouldIgnore.test(secondSupplier)) {
			return firstBitmap;
		}

		// Checks whether the resulting value is absorbing.
		if (shouldAbort.test(secondSupplier)) {
			return toAbort.apply(t);
		}

		// Execute the first logical operation
		IBitmap result = operator.apply(firstBitmap, secondSupplier.apply(t), null);
		IBitmap cache = null;

		// Execute all the others logical operation
		for (; i < values.size(); i++) {
			checkInterruption(i);

			secondSupplier = values.get(i);

			if (!shouldIgnore.test(secondSupplier)) {
				if (shouldAbort.test(secondSupplier)) {
					// Abort the current procedure and return the absorbing value.
					return toAbort.apply(t);
				}

				if (cache != null) {
					// The destination is cleared before reuse so that no bits from an earlier step
					// leak into the result.
					cache.clear();
				}

				cache = operator.apply(result, secondSupplier.apply(t), cache);

				// Swap result and cache so that the previous result is reused as the next destination.
				IBitmap temp = result;
				result = cache;
				cache = temp;
			}
		}

		return result;
	}

	@Override
	public Function<T, IBitmap> not(Function<T, IBitmap> v1) {
		return t -> {
			try {
				IBitmap bitmap = v1.apply(t);

				if (bitmap == trueBitmap()) {
					return falseBitmap();
				} else if (bitmap == falseBitmap()) {
					return trueBitmap();
				} else {
					// The bitmap is cloned before negation so that the bitmap returned by v1,
					// which may be memoized, is left unchanged.
					IBitmap result = bitmap.clone();

					// Negation covers the matcher's full size, so every point it indexes is
					// flipped.
					result.not(getBitmapMatcher(t).size());

					return result;
				}
			} catch (Throwable thrown) {
				// Any throwable, checked ones included, is rethrown unchanged without being
				// wrapped.
				throw sneakyThrow(thrown);
			}
		};
	}

	/** Rethrow the given throwable without declaring it */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
}
