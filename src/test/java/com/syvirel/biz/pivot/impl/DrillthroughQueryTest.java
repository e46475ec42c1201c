package com.syvirel.biz.pivot.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IListQueryBuilder.IListQueryBuilderWithAcceptor;
import com.ixdaro.database.api.query.IListQueryBuilder.IListQueryRunner;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.IQueryManager;
import com.ixdaro.database.api.query.IQueryRunner;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.ixdaro.database.commons.internal.query.AListQueryCompiler;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.store.Types;
import com.selsaren.store.part.impl.ConstantPartitioning;
import com.selsaren.store.query.impl.RecordArrayCursor;
import com.selsaren.store.record.impl.Record;
import com.selsaren.store.record.impl.RecordFormat;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.query.impl.DrillthroughQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DRILLTHROUGH queries executed on a version of a fed cube, as its query manager executes them
 * once its licence check, which refuses here, has let them through; the database of the cube
 * answers their list queries with the facts of the country of their condition.
 */
public class DrillthroughQueryTest {

	/** The list queries asked of the database. */
	private static final List<ListQuery> asked = new ArrayList<>();

	private static ActivePivotVersion version;

	@BeforeAll
	public static void feed() throws Exception {
		final IQueryManager manager = PivotFixture.standIn(IQueryManager.class,
				(method, none) -> new AListQueryCompiler(PivotFixture.standIn(IDatabaseSchemaEntityResolver.class, (name, arguments) -> null)) {
					@Override
					protected IPreparedListQuery compileQuery(final ListQuery query) {
						return null;
					}
				});
		final IQueryRunner runner = PivotFixture.standIn(IQueryRunner.class, (method, query) -> PivotFixture.standIn(IListQueryRunner.class,
				(with, acceptor) -> PivotFixture.standIn(IListQueryBuilderWithAcceptor.class,
						(run, none) -> answer((ListQuery) query[0], (IPartitionedResultAcceptor) acceptor[0]))));
		version = new PivotFixture((method, arguments) -> method.equals("getQueryManager") ? manager
				: method.equals("getQueryRunner") ? runner : null).feed(PivotFixture.FACTS);
	}

	/** Records a list query and gives its acceptor the facts of the country of its condition, up to its limit. */
	private static ICompletionSync answer(final ListQuery query, final IPartitionedResultAcceptor acceptor) {
		asked.add(query);
		final String[] fields = query.getFields().stream().map(AliasedField::getAlias).toArray(String[]::new);
		final int[] types = new int[fields.length];
		Arrays.fill(types, Types.TYPE_OBJECT);
		final RecordFormat format = new RecordFormat(fields, types);
		final Record[] records = Arrays.stream(PivotFixture.FACTS)
				.filter(fact -> fact[0].equals(((IConstantCondition) query.getCondition()).getOperand()))
				.limit(query.getLimit() > 0 ? query.getLimit() : Long.MAX_VALUE)
				.map(fact -> {
					final Record record = new Record(format);
					for (int f = 0; f < fields.length; f++) {
						record.write(f, fact[Arrays.asList(PivotFixture.FIELDS).indexOf(fields[f])]);
					}
					return record;
				}).toArray(Record[]::new);
		acceptor.onResult(ConstantPartitioning.PARTITION_ID, new RecordArrayCursor(format, records));
		acceptor.complete();
		return PivotFixture.standIn(ICompletionSync.class, (method, arguments) -> null);
	}

	/** @return the rows of a drillthrough at FR, each read as its ordinal and its content (ccy, city, country, quantity) */
	private static List<String> drillthroughAtFR(final int firstResult) throws Exception {
		final List<ILocation> at = List.of(new Location("AllMember\\FR|AllMember"));
		final List<String> rows = new ArrayList<>();
		for (final IDrillthroughRow row : PivotFixture.execute(version, new DrillthroughQuery(at, List.of(), firstResult, -1))) {
			rows.add(row.getOrdinal() + " " + Arrays.toString(row.getContent()));
		}
		return rows;
	}

	@Test
	public void testRowsOfTheFactsAtTheLocationWithTheirOrdinals() throws Exception {
		assertEquals(List.of("0 [EUR, Paris, FR, 10.0]", "1 [EUR, Paris, FR, 5.0]", "2 [EUR, Lyon, FR, 30.0]"), drillthroughAtFR(0));
	}

	@Test
	public void testFirstResultWithNoMaximumSkipsRowsOfAnUnlimitedList() throws Exception {
		asked.clear();
		assertEquals(List.of("0 [EUR, Lyon, FR, 30.0]"), drillthroughAtFR(2));
		assertEquals(ListQuery.NO_LIMIT, asked.get(0).getLimit());
	}

}
