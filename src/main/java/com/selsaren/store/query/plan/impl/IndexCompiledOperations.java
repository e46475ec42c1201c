package com.selsaren.store.query.plan.impl;

import com.ixdaro.util.function.BiIntConsumer;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IClearableBitmap;
import com.selsaren.index.ISecondaryRecordIndex;
import com.selsaren.index.IUniqueRecordIndex;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.util.impl.LazyObject;

import gnu.trove.set.TIntSet;

import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/**
 * Contains common logic for querying index.
 * 
 *
 */
public class IndexCompiledOperations {

	/** Utility class, not instantiable */
	private IndexCompiledOperations() {
	}
	
	public static IBitmap createResult(IBitmap rows, final IBitmap filter, final int limit) {
		return ResultMerger.mergeWithFilter(rows, filter, limit);
	}
	
	public static void forPoints(RangeOperands operands, final Object[] parameters, final Consumer<int[]> proc) {
		final int numOperands = operands.getNumberOfOperandsWithMultipleValues();
		int[] point = operands.getPartialPoint(parameters);
		// A single-valued operand with no position makes the whole query empty.
		if (null == point) 
			return;
		final int[][] positions = new int[numOperands][];
		final int[] cardinalities = new int[numOperands];
		boolean continueQuery = initializePositionsAndCardinalities(operands, parameters, positions, cardinalities);
		if (!continueQuery)
			return;
		nestedLoops(cardinalities, 
				(loop, cursor) -> {
					final int value = positions[loop][cursor];
					operands.setValueOfNthOperandWithMultipleValues(point, loop, value);
				},
				() -> proc.accept(point));
	}
	
	private static boolean initializePositionsAndCardinalities(RangeOperands operands,
			final Object[] parameters, 
			final int[][] positions, 
			final int[] cardinalities) {
		for (int i = 0; i < operands.getNumberOfOperandsWithMultipleValues(); i++) {
			final int[] pos = operands.getNthOperandWithMultipleValues(i).getPositions(parameters).toArray();
			final int numPos = pos.length;
			// A multi-valued operand with no position means no point exists, so nothing is
			// visited.
			if (numPos == 0) {
				return false;
			} else {
				positions[i] = pos;
				cardinalities[i] = numPos;
			}
		}
		return true;
	}
	
	protected static void nestedLoops(
			final int[] cardinalities,
			BiIntConsumer initNthLoopProc,
			Runnable bodyProc) {
		final int numLoops = cardinalities.length;
		int currentLoop;
		for (currentLoop = 0; currentLoop < numLoops; currentLoop++) {
			initNthLoopProc.accept(currentLoop, 0);
		}
		final int[] cursors = new int[numLoops];
		// Works like an odometer where the last loop turns fastest. With cardinalities {2, 3} the
		// body runs 6 times, and with no loops it runs once. Every cardinality must be at least 1.
		while (currentLoop >= 0) {
			bodyProc.run();
			for (currentLoop = numLoops - 1; currentLoop >= 0; currentLoop--) {
				// When a loop wraps back to 0, the carry moves to the next outer loop. The outer
				// while ends when every loop has wrapped and currentLoop reaches -1.
				if (advanceCursor(currentLoop, cursors, cardinalities[currentLoop] - 1, initNthLoopProc)) {
					// Keep looping
				} else {
					// restart the body
					break;
				}
			}
		}
	}
	
	private static boolean advanceCursor(
			int loop, 
			int[] cursors,
			int maxCursor,
			BiIntConsumer initNthLoopProc) {
		// Returns false after advancing, so the body runs again, and true after wrapping, so the
		// outer loop advances. For example, with maxCursor 2, the cursor goes 0, 1, 2 and is then
		// reset to 0.
		if (cursors[loop] < maxCursor) {
			// Advance
			final int cursor = ++cursors[loop];
			initNthLoopProc.accept(loop, cursor);
			// Cursor at loop has been incremented, stop and restart the body
			return false;
		} else {
			// Reached the end of the current loop, reset cursor loop and keep going
			cursors[loop] = 0;

			initNthLoopProc.accept(loop, 0);
		}
		return true;
	}

	public static IBitmap getRowsFrom(IUniqueRecordIndex index, RangeOperands operands, final Object[] parameters) {
		final LazyObject<IBitmap> rows = ResultMerger.createLazyBitmap();
		forPoints(operands, parameters, point -> collectResults(index, point, rows));
		return rows.getValue();
	}
	
	public static IBitmap getRowsFrom(ISecondaryRecordIndex index, RangeOperands operands, final Object[] parameters) {
		final LazyObject<IClearableBitmap> rows = ResultMerger.createLazyClearableBitmap();
		forPoints(operands, parameters, point -> collectResults(index, point, rows));
		return rows.get();		
	}
	
	protected static void collectResults(final IUniqueRecordIndex index, final int[] point, Supplier<IBitmap> results) {
		index.fetchRow(point, results);
	}
	
	protected static void collectResults(final ISecondaryRecordIndex index, final int[] point, Supplier<IClearableBitmap> results) {
		index.fetchRows(point, results);
	}
	
	public static class RangeOperands {
		/** Sorted list of operands */
		protected final IDictionaryOperand[] operands;
		/**
		 * For operands with multiple values,
		 * maps the needed index of the composite index with respect to the index of {@link #operands}.
		 */
		protected final int[] rangeMapping;


		/**
		 * Constructor.
		 *
		 * @param operands Sorted list of operands
		 */
		public RangeOperands(final IDictionaryOperand[] operands) {
			this.operands = operands;
			this.rangeMapping = getJoinMapping(operands);
		}
		
		public int getNumberOfOperandsWithMultipleValues() {
			return this.rangeMapping.length;
		}
		
		public IDictionaryOperand getNthOperandWithMultipleValues(int n) {
			return this.operands[this.rangeMapping[n]];
		}
		
		public void setValueOfNthOperandWithMultipleValues(
				final int[] partialPoint, 
				int n, 
				int value) {
			partialPoint[this.rangeMapping[n]] = value;
		}
		
		public int[] getPartialPoint(final Object[] parameters) {
			final int[] partialPoint = new int[this.operands.length];
			int joinIdx = 0;
			for (int operandIdx = 0; operandIdx < this.operands.length; operandIdx++) {
				// This relies on rangeMapping being ascending, which getJoinMapping guarantees.
				// Multi-valued slots stay 0 until forPoints fills them.
				if (joinIdx < getNumberOfOperandsWithMultipleValues() && operandIdx == this.rangeMapping[joinIdx]) {
					// We'll deal with these ones later
					joinIdx++;
				} else {
					// Replace each operand with a single value in the look up value
					final TIntSet positions = this.operands[operandIdx].getPositions(parameters);
					if (positions.size() == 0) {
						// The query won't return anything
						return null;
					} else {
						assert (positions.size() == 1) : "Too many positions returned by " + this.operands[operandIdx] + ": " + positions;
						partialPoint[operandIdx] = positions.iterator().next();
					}
				}
			}
			
			return partialPoint;
		}

		/**
		 * @param operands Operands to query
		 *
		 * @return An array of the indices of the ranges in the list of level operands.
		 */
		public static int[] getJoinMapping(IDictionaryOperand[] operands) {
			// Operands that can hold more than one value become range slots. For example, if only
			// operands 1 and 3 of 4 are multi-valued, the result is {1, 3}.
			return IntStream.range(0, operands.length)
					.filter(i -> !operands[i].hasAtMostOneValue())
					.toArray();
		}

	}

}
