package com.selsaren.store.query.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.plan.impl.ResultMerger;
import com.selsaren.store.ref.IConcreteReference;
import com.selsaren.util.impl.PeriodicInterruptionChecker;

import java.util.function.Supplier;

/**
 * Implementation of the<br>
 * - SEARCH previous<br>
 * - SEARCH incoming reference<br>
 * operations.
 *
 */
public class CompiledFilterPreviousResult {

	/**
	 * Execute a SEARCH previous operation,
	 *
	 * @param ownerRows The rows to search.
	 * @param targetRows the target rows at which to search via the reference.
	 * @param reference The reference to search through.
	 * @param targetPartition The target partition of the reference. The rows to search for are rows of the target partition.
	 * @param limit The limit to apply on the search. 0 means no limit.
	 * @param isOuterReference Whether the reference is an outer reference.
	 * @return rows of the owner partition matching the criterion.
	 */
	public static IBitmap filterViaOwnReference(
			IBitmap ownerRows,
			IBitmap targetRows,
			IConcreteReference reference,
			IStorePartitionView targetPartition,
			int limit,
			boolean isOuterReference) {
		// A null set of owner rows yields an empty result whatever the reference kind.
		if (ownerRows == null) {
			return ResultMerger.createEmptyBitmap();
		}
		// A negative last index is treated as no owner rows. Otherwise the result is sized to hold
		// every owner row index: a last row of 99 gives a bitmap sized for 100 rows.
		int size = ownerRows.getLast();
		if (size < 0) {
			return ResultMerger.createEmptyBitmap();
		}
		IBitmap result = ResultMerger.createEmptyBitmap(size + 1);
		// Outer reference: owner rows with no reference always match, so an empty or missing
		// target can still select rows.
		if (isOuterReference) {
			// With no target partition the owner rows are returned as they are, as the same
			// bitmap, and the limit is not applied.
			if (targetPartition == null) {
				return ownerRows;
			}
			if (targetRows == null || targetRows.isEmpty()) {
				// The search is empty, so only the rows without reference should match
				ownerRows.forEachBit(limit == 0
						? new ReferenceNothingSearch(reference, targetPartition, result)
						: new ReferenceNothingLimitSearch(reference, targetPartition, result, limit));
			} else {
				// A limit of 0 selects the unbounded visitor. Any other value stops the walk once
				// that many rows are accepted.
				ownerRows.forEachBit(limit == 0
						? new SearchFilteredOuterReference(reference, targetPartition, targetRows, result)
						: new LimitSearchFilteredOuterReference(reference, targetPartition, targetRows, result, limit));
			}
		} else {
			// Inner reference: every selected owner row must point into targetRows, so with no
			// target partition or no target rows nothing can match.
			if (targetPartition == null || targetRows == null || targetRows.isEmpty()) {
				return ResultMerger.createEmptyBitmap();
			}
			ownerRows.forEachBit(limit == 0
					? new SearchFilteredReference(reference, targetPartition, targetRows, result)
					: new LimitSearchFilteredReference(reference, targetPartition, targetRows, result, limit));
		}
		return result;
	}

	/**
	 * @see SearchIncomingReference
	 */
	public static void searchIncomingReference(IBitmap ownerRows, IConcreteReference reference, IStorePartitionView targetPartition, Supplier<IBitmap> result) {
		// With no owner rows the reference is never asked, and the result supplier is not passed
		// on.
		if (ownerRows == null || ownerRows.isEmpty()) {
			return;
		}
		ownerRows.forEachBit(new SearchIncomingReference(reference, targetPartition, result));
	}

	/**
	 * A fetcher that collects the rows of a target partition referenced by rows of an owner partition.
	 *
	 */
	protected static class SearchIncomingReference implements IMatchProcedure {
		/** The reference to search through. */
		protected final IConcreteReference reference;
		/** The target partition of the reference. */
		protected final IStorePartitionView targetPartition;
		/** The result. */
		protected final Supplier<IBitmap> result;

		/**
		 * Constructor.
		 *
		 * @param reference The reference to search through.
		 * @param targetPartition The target partition of the reference. The rows to search for are rows of the target partition.
		 * @param result The callback receiving the referenced rows.
		 */
		public SearchIncomingReference(
				IConcreteReference reference,
				IStorePartitionView targetPartition,
				Supplier<IBitmap> result) {
			this.reference = reference;
			this.targetPartition = targetPartition;
			this.result = result;
		}

		/**
		 * Always returns true, so every owner row is visited. No interruption check is made here,
		 * unlike the limited and ReferenceNothing visitors.
		 */
		@Override
		public boolean match(int row) {
			// Ask the reference to fetch the referenced row in the result
			reference.fetchReferencedRow(targetPartition, row, result);
			// Continue to the next row
			return true;
		}
	}

	/**
	 * A filter that filters the rows from a partition, removing the ones that do not reference a row from a search set.
	 *
	 */
	protected static class SearchFilteredReference implements IMatchProcedure {
		/** The reference to search through. */
		protected final IConcreteReference reference;
		/** The target partition of the reference. The rows to search for are rows of the target partition. */
		protected final IStorePartitionView targetPartition;
		/** The rows to search for. */
		protected final IBitmap searchIn;
		/** The result. */
		protected final IBitmap result;

		/**
		 * Constructor.
		 *
		 * @param reference The reference to search through.
		 * @param targetPartition The target partition of the reference. The rows to search for are rows of the target partition.
		 * @param searchIn The rows to search for.
		 * @param result The result.
		 */
		public SearchFilteredReference(IConcreteReference reference, IStorePartitionView targetPartition, IBitmap searchIn, IBitmap result) {
			this.reference = reference;
			this.targetPartition = targetPartition;
			this.searchIn = searchIn;
			this.result = result;
		}

		@Override
		public boolean match(int row) {
			// Ask the reference to fetch the referenced row
			var fetched = reference.getReferencedRow(targetPartition, row);
			// NO_REFERENCE is not tested here, unlike in the outer variant. It goes straight to
			// the bitmap lookup.
			if (searchIn.get(fetched)) {
				// Add the owner row to the result
				result.set(row);
			}
			return true;
		}
	}

	/**
	 * Variant of {@link SearchFilteredReference} that does not ignore the rows from the owner partition that do not have any reference.
	 * Such rows are always selected.
	 *
	 */
	protected static class SearchFilteredOuterReference extends SearchFilteredReference {
		/**
		 * Constructor.
		 *
		 * @param reference The reference to search through.
		 * @param targetPartition The target partition of the reference. The rows to search for are rows of the target partition.
		 * @param searchIn The rows to search for.
		 * @param result The result.
		 */
		public SearchFilteredOuterReference(IConcreteReference reference, IStorePartitionView targetPartition, IBitmap searchIn, IBitmap result) {
			super(reference, targetPartition, searchIn, result);
		}

		@Override
		public boolean match(int row) {
			var fetched = reference.getReferencedRow(targetPartition, row);
			// NO_REFERENCE is tested first, so such a row is accepted without being looked up in
			// searchIn.
			if (fetched == IConcreteReference.NO_REFERENCE || searchIn.get(fetched)) {
				// Add the owner row to the result
				result.set(row);
			}
			return true;
		}
	}

	/**
	 * Variant of {@link SearchFilteredReference} that applies on an owner partition to filter the rows according to a given reference, with a limit on the number of resulting rows.
	 * Useful if the query is being limited.
	 *
	 */
	protected static class LimitSearchFilteredReference implements IMatchProcedure {
		/** The reference to search through. */
		protected final IConcreteReference reference;
		/** The target partition of the reference. The rows to search for are rows of the target partition. */
		protected final IStorePartitionView targetPartition;
		/** The rows to search for. */
		protected final IBitmap searchIn;
		/** The result. */
		protected final IBitmap result;
		/** The limit of result rows. */
		protected final int limit;
		/** Current amount of accepted rows. */
		protected int accepted;
		/** Utility class to run periodic checks on if the thread is set to interrupted or not. */
		protected final PeriodicInterruptionChecker interruptionChecker = new PeriodicInterruptionChecker(4095);

		/**
		 * Constructor.
		 *
		 * @param reference The reference to search through.
		 * @param targetPartition The target partition of the reference. The rows to search for are rows of the target partition.
		 * @param searchIn The rows to search for.
		 * @param result The result.
		 * @param limit Maximum of the number of rows to accept.
		 */
		public LimitSearchFilteredReference(IConcreteReference reference, IStorePartitionView targetPartition, IBitmap searchIn, IBitmap result, int limit) {
			this.reference = reference;
			this.targetPartition = targetPartition;
			this.searchIn = searchIn;
			this.result = result;
			this.limit = limit;
			// The counter is never reset, so an instance counts across every row it visits and
			// serves a single walk.
			accepted = 0;
		}

		@Override
		public boolean match(int row) {
			// Called on every row before any work, so an interrupted thread can stop a long walk.
			// The checker decides how often the thread state is actually read.
			interruptionChecker.checkInterruption();
			// Ask the reference to fetch the referenced row
			var fetched = reference.getReferencedRow(targetPartition, row);
			if (searchIn.get(fetched)) {
				// Add the owner row to the result
				result.set(row);
				// The row that reaches the limit is still set, and then the walk stops. With a
				// limit of 3 the result holds at most 3 rows.
				accepted++;
			}
			// Continue if limit has not been reached
			return accepted < limit;
		}
	}

	/**
	 * Same as {@link LimitSearchFilteredReference} but for outer references.
	 *
	 */
	protected static class LimitSearchFilteredOuterReference extends LimitSearchFilteredReference {
		/**
		 * Constructor.
		 *
		 * @param reference The reference to search through.
		 * @param targetPartition The target partition of the reference. The rows to search for are rows of the target partition.
		 * @param searchIn The rows to search for.
		 * @param result The result.
		 * @param limit Maximum of the number of rows to accept.
		 */
		public LimitSearchFilteredOuterReference(IConcreteReference reference, IStorePartitionView targetPartition, IBitmap searchIn, IBitmap result, int limit) {
			super(reference, targetPartition, searchIn, result, limit);
		}

		@Override
		public boolean match(int row) {
			interruptionChecker.checkInterruption();
			var fetched = reference.getReferencedRow(targetPartition, row);
			// Rows without a reference count towards the limit just like rows found in searchIn.
			if (fetched == IConcreteReference.NO_REFERENCE || searchIn.get(fetched)) {
				// Add the owner row to the result
				result.set(row);
				accepted++;
			}
			// Continue if limit has not been reached
			return accepted < limit;
		}
	}

	/**
	 * A fetcher that selects rows from the owner partition that do not have any reference.
	 *
	 */
	protected static class ReferenceNothingSearch implements IMatchProcedure {
		/** The reference that must be empty */
		protected final IConcreteReference reference;
		/** The target partition of the reference. */
		protected final IStorePartitionView targetPartition;
		/**
		 * The final mask for the result.
		 * At the end of the query, this mask contains the owner rows that satisfy the condition
		 */
		protected final IBitmap result;
		/** Utility class to run periodic checks on if the thread is set to interrupted or not. */
		protected final PeriodicInterruptionChecker interruptionChecker = new PeriodicInterruptionChecker(4095);

		/**
		 * Constructor.
		 *
		 * @param reference The reference that must be <em>empty</em>.
		 * @param targetPartition The target partition of the reference. The rows to search for are rows of the target partition.
		 * @param result The final mask for the result.
		 */
		public ReferenceNothingSearch(IConcreteReference reference, IStorePartitionView targetPartition, IBitmap result) {
			this.reference = reference;
			this.targetPartition = targetPartition;
			this.result = result;
		}

		@Override
		public boolean match(int row) {
			interruptionChecker.checkInterruption();
			// Ask the reference to fetch the referenced row
			var fetched = reference.getReferencedRow(targetPartition, row);
			// Only rows without a reference are kept. Where other rows point does not matter, so
			// no target rows are needed.
			if (fetched == IConcreteReference.NO_REFERENCE) {
				// Add the owner row to the result
				result.set(row);
			}
			// Next row
			return true;
		}
	}

	/**
	 * Extension of {@link ReferenceNothingSearch} with a limit to stop the search after a certain amount of matching rows.
	 *
	 */
	protected static class ReferenceNothingLimitSearch extends ReferenceNothingSearch {
		/**
		 * The maximum amount of rows to find
		 */
		protected int limit;
		/**
		 * The amount of rows found so far.
		 */
		protected int accepted;

		/**
		 * Constructor.
		 *
		 * @param reference The reference that must be <em>empty</em>.
		 * @param targetPartition The target partition of the reference. The rows to search for are rows of the target partition.
		 * @param result The final mask for the result.
		 * @param limit The maximum amount of rows to find.
		 */
		public ReferenceNothingLimitSearch(IConcreteReference reference, IStorePartitionView targetPartition, IBitmap result, int limit) {
			super(reference, targetPartition, result);
			// accepted starts at 0 by field default. With a limit of 2 the walk stops right after
			// the second row without a reference.
			this.limit = limit;
		}

		@Override
		public boolean match(int row) {
			interruptionChecker.checkInterruption();
			var fetched = reference.getReferencedRow(targetPartition, row);
			if (fetched == IConcreteReference.NO_REFERENCE) {
				result.set(row);
				accepted++;
			}
			return accepted < limit;
		}
	}

}
