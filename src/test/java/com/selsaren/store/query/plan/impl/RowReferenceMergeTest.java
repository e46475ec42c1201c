/*
 * Runs a row reference merge for an incoming reference through proxies of the partition, record
 * set, reference and matching-row holder. It checks that only three rows come back, the number
 * given to compile, out of ten matching rows. Each proxy answers every method with one lambda,
 * choosing by method name where two answers are needed.
 */
package com.selsaren.store.query.plan.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.plan.ICompiledIncomingReferenceOperation;
import com.selsaren.store.query.plan.IMatchingRowsHolder;
import com.selsaren.store.ref.IConcreteReference;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/**
 * Tests the merge of rows via a reference incoming into the queried partition.
 */
public class RowReferenceMergeTest {

	@SuppressWarnings("unchecked")
	private static <T> T stub(final Class<T> type, final InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void testIncomingReferenceMergeKeepsAtMostTheLimit() {
		// Ten rows match on both sides, and each owner row references the target row of the same number.
		final IBitmap allRows = ResultMerger.createEmptyBitmap(10);
		for (int row = 0; row < 10; row++) {
			allRows.set(row);
		}
		final IRecordSetView records = stub(IRecordSetView.class, (p, m, a) -> 10);
		final IStorePartitionView partition = stub(IStorePartitionView.class,
				(p, m, a) -> m.getName().equals("getPartitionId") ? (Object) 0 : records);
		// Argument 1 is taken as the row and argument 2 as a supplier of the target bitmap;
		// setting that row makes owner row n reference target row n.
		final IConcreteReference reference = stub(IConcreteReference.class, (p, m, a) -> {
			((Supplier<IBitmap>) a[2]).get().set((int) a[1]);
			return null;
		});
		final IMatchingRowsHolder holder = stub(IMatchingRowsHolder.class,
				(p, m, a) -> m.getName().equals("allRowsMatch") ? (Object) false : allRows);

		final IBitmap result = ((ICompiledIncomingReferenceOperation) new RowReferenceMerge(null, null, false, -1, false)
				.compile(3)).proceed(partition, List.of(partition), List.of(reference), holder);
		assertEquals(3, result.cardinality());
	}

}
