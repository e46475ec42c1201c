package com.syvirel.biz.pivot.query.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.store.record.impl.RecordBlock;
import com.selsaren.store.record.impl.RecordFormat;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughProperties;
import com.syvirel.biz.pivot.query.IDrillthroughUpdate;
import com.syvirel.fwk.query.IContinuousQueryListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * A continuous drillthrough notified of the commits of its store. Its pivot exists only once
 * started, which the licence refuses: it is a stand-in of a distributed pivot, whose head answers
 * the query of the headers with none.
 */
public class DrillthroughContinuousQueryTest {

	@Test
	public void testACommitOverTheLimitIsNotPostedAndTheNextPostsItsOwnRowsAlone() throws Exception {
		final DrillthroughProperties limit = new DrillthroughProperties();
		limit.setMaxRows(1);
		final IActivePivotVersion head = standIn(IActivePivotVersion.class, Map.of("execute", List.of()));
		final IMultiVersionActivePivot pivot = standIn(IMultiVersionActivePivot.class,
				Map.of("isDistributed", true, "getHead", head, "getContext", standIn(IActivePivotContext.class, Map.of("get", limit))));
		final DrillthroughQuery drillthrough = new DrillthroughQuery(List.of(), List.of(), 0, -1);
		drillthrough.setIsFormatted(false);
		final DrillthroughContinuousQuery query = new DrillthroughContinuousQuery("dt", drillthrough, pivot, null);
		final Properties properties = new Properties();
		properties.setProperty(DrillthroughContinuousQuery.DRILLTHROUGH_MAX_ROWS_FOR_UPDATES, "true");
		query.init(properties);
		final List<Integer> added = new ArrayList<>();
		query.addListener(new IContinuousQueryListener<>() {
			@Override
			public void viewUpdated(final IDrillthroughUpdate update) {
				added.add(update.getAdded().size());
			}
		});

		// Two rows are over the limit of one row: that commit is not posted, nor are its rows with the next one
		query.recordsAdded(0, records(2));
		query.transactionCommitted(new Epoch(1, IEpoch.MASTER_BRANCH_NAME, false, 1));
		query.recordsAdded(0, records(1));
		query.transactionCommitted(new Epoch(2, IEpoch.MASTER_BRANCH_NAME, false, 2));
		assertEquals(List.of(1), added);
	}

	/** @return a block of records without fields, each giving a row without columns */
	private static RecordBlock records(final int count) {
		final RecordBlock block = new RecordBlock(new RecordFormat(new String[0], new int[0]));
		for (int r = 0; r < count; r++) {
			block.writeStarted(r);
			block.writeComplete(r);
		}
		return block;
	}

	/** @return a stand-in of an interface that gives the answers by method name, else null */
	@SuppressWarnings("unchecked")
	private static <T> T standIn(final Class<T> type, final Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, arguments) -> answers.get(method.getName()));
	}

}
