package com.syvirel.biz.pivot.query.aggregates.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syvirel.biz.pivot.cellset.RetrievalResultSizeException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.Test;

class RetrievalResultTrackerTest {

	@Test
	void aNewTotalIsCheckedAsTheCellsItAddsToTheFormerOne() {
		// 40 cells held, a new total of 150 over an intermediate limit of 100
		final RetrievalResultSizeException tooLarge = assertThrows(RetrievalResultSizeException.class,
				() -> new RetrievalResultTracker(100, 1000, 40, new AtomicLong(40)).contributeWithTotal(150));
		assertEquals(40, tooLarge.getOriginalCount());
		assertEquals(110, tooLarge.getContribution());

		// 60 cells held, and the retrievals sharing the count were already over its limit of 100
		final RetrievalResultTracker tracker = new RetrievalResultTracker(1000, 100, 60, new AtomicLong(110));
		assertThrows(CancellationException.class, () -> tracker.contributeWithTotal(90));
	}

}
