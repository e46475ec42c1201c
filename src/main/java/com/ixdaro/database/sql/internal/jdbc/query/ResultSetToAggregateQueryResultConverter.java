package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.query.AggregateQueryResult;
import com.ixdaro.database.commons.internal.query.ResultToPointAggregateStoreConversionUtil;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.query.resolution.SqlColumn;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedAggregatedElement;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultColumn;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.pivot.agg.IAggregateStore;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

/**
 * Converts the rows of the result sets of an aggregate SQL query into aggregate query results, one
 * per partition.
 *
 * <p>The values of the selected fields of a row give its point, through the dictionaries of the
 * fields. The result columns of each aggregation are turned into its aggregated values by its SQL
 * aggregation. A point met in several rows gets their values aggregated.
 */
public class ResultSetToAggregateQueryResultConverter {

	/** How the columns of the result sets map to the query. */
	private final SqlResultModel resultModel;
	/** The number of rows read before their aggregated values are computed. */
	private final int chunkSize;
	/** Supplies the trackers of the size of the results. */
	private final Supplier<? extends IRetrievalResultTracker> sizeTrackerSupplier;
	/** Gives the partition of a point, read as the dictionary positions of its coordinates. */
	private final ToIntFunction<IArrayReader> partitionIdFunction;
	/** Wraps a result set to create the readers of its columns. */
	private final Function<ResultSet, ResultSetAdapter> adapterFactory;
	/** The results, by partition. */
	private final Map<Integer, AggregateQueryResult> resultsByPartition = new LinkedHashMap<>();

	/**
	 * Constructor.
	 *
	 * @param resultModel how the columns of the result sets map to the query
	 * @param chunkSize the number of rows read before their aggregated values are computed
	 * @param sizeTrackerSupplier supplies the trackers of the size of the results
	 * @param partitionIdFunction gives the partition of a point
	 * @param adapterFactory wraps a result set to create the readers of its columns
	 */
	public ResultSetToAggregateQueryResultConverter(
			final SqlResultModel resultModel,
			final int chunkSize,
			final Supplier<? extends IRetrievalResultTracker> sizeTrackerSupplier,
			final ToIntFunction<IArrayReader> partitionIdFunction,
			final Function<ResultSet, ResultSetAdapter> adapterFactory) {
		this.resultModel = resultModel;
		this.chunkSize = Math.max(1, chunkSize);
		this.sizeTrackerSupplier = sizeTrackerSupplier;
		this.partitionIdFunction = partitionIdFunction;
		this.adapterFactory = adapterFactory;
	}

	/**
	 * Reads all the remaining rows of a result set into the results.
	 *
	 * @param resultSet the result set
	 * @throws SQLException if reading the result set fails
	 */
	public void appendResultSet(final ResultSet resultSet) throws SQLException {
		final ResultSetAdapter adapter = this.adapterFactory.apply(resultSet);
		final List<SqlResolvedSelectionField> fields = this.resultModel.getSelectionFields();
		final List<IResultSetReader> fieldReaders = fields.stream()
				.map(f -> adapter.createReader(
						this.resultModel.getSqlResultColumn(f).stream()
								.map(SqlResultColumn::getReference)
								.collect(Collectors.toUnmodifiableList()),
						f.getType(),
						IResultSetReaderFactory.getCustomReaderCreator(f)))
				.collect(Collectors.toUnmodifiableList());
		final List<SqlResolvedAggregatedElement> aggregations = this.resultModel.getAggregatedElements();
		final List<List<IResultSetReader>> aggregationReaders = new ArrayList<>();
		for (final SqlResolvedAggregatedElement aggregation : aggregations) {
			final List<SqlResultColumn> columns = this.resultModel.getSqlResultColumn(aggregation);
			final List<IResultSetReader> readers = new ArrayList<>();
			for (int i = 0; i < columns.size(); i++) {
				final SqlColumn column = aggregation.getSqlColumns().get(i);
				readers.add(adapter.createReader(List.of(columns.get(i).getReference()), column.getType(), null));
			}
			aggregationReaders.add(readers);
		}

		final List<int[]> points = new ArrayList<>();
		final List<List<Object[]>> values = new ArrayList<>();
		aggregationReaders.forEach(readers -> values.add(
				readers.stream().map(r -> new Object[this.chunkSize]).collect(Collectors.toList())));
		while (resultSet.next()) {
			final int row = points.size();
			final int[] point = new int[fields.size()];
			for (int i = 0; i < point.length; i++) {
				final Object value = fieldReaders.get(i).read(resultSet);
				point[i] = fields.get(i).getDictionary().map(value);
			}
			points.add(point);
			for (int a = 0; a < aggregationReaders.size(); a++) {
				for (int c = 0; c < aggregationReaders.get(a).size(); c++) {
					values.get(a).get(c)[row] = aggregationReaders.get(a).get(c).read(resultSet);
				}
			}
			if (points.size() == this.chunkSize) {
				addChunk(points, values);
				points.clear();
			}
		}
		if (!points.isEmpty()) {
			addChunk(points, values);
		}
	}

	/**
	 * Adds the rows of a chunk to the results.
	 */
	private void addChunk(final List<int[]> points, final List<List<Object[]>> values) {
		final List<SqlResolvedAggregatedElement> aggregations = this.resultModel.getAggregatedElements();
		final List<IArrayReader> aggregatedValues = new ArrayList<>();
		for (int a = 0; a < aggregations.size(); a++) {
			final List<IArrayReader> columns = values.get(a).stream()
					.map(ObjectArrayReader::new)
					.collect(Collectors.toUnmodifiableList());
			aggregatedValues.add(aggregations.get(a).getAggregation().transformResultingColumn(columns));
		}
		// The points are mapped first, so that the stores have their final capacity before they
		// are bound to the aggregated values.
		final int[] partitionIds = new int[points.size()];
		final int[] positions = new int[points.size()];
		final boolean[] newPoints = new boolean[points.size()];
		for (int row = 0; row < points.size(); row++) {
			final int[] point = points.get(row);
			partitionIds[row] = this.partitionIdFunction.applyAsInt(
					new ResultToPointAggregateStoreConversionUtil.IntArrayReader(point));
			final PointAggregateStore store = getResult(partitionIds[row]).getPointAggregateStore();
			final int size = store.getPoints().size();
			positions[row] = store.getPoints().map(point);
			newPoints[row] = positions[row] == size;
		}
		final Map<Integer, List<IAggregationBinding>> bindings = new HashMap<>();
		for (int row = 0; row < points.size(); row++) {
			final List<IAggregationBinding> storeBindings = bindings.computeIfAbsent(partitionIds[row], p -> {
				final PointAggregateStore store = getResult(p).getPointAggregateStore();
				store.ensureCapacity(store.getPoints().size());
				return bind(store.getAggregates(), aggregations, aggregatedValues);
			});
			for (final IAggregationBinding binding : storeBindings) {
				if (newPoints[row]) {
					binding.copy(row, positions[row]);
				} else {
					binding.aggregate(row, positions[row]);
				}
			}
		}
		// The trackers of the results refuse results grown past their limit.
		for (final Integer partitionId : bindings.keySet()) {
			final PointAggregateStore store = getResult(partitionId).getPointAggregateStore();
			store.getResultTracker().contributeWithTotal(store.getPoints().size());
		}
	}

	private static List<IAggregationBinding> bind(
			final IAggregateStore store,
			final List<SqlResolvedAggregatedElement> aggregations,
			final List<IArrayReader> aggregatedValues) {
		final List<IAggregationBinding> bindings = new ArrayList<>();
		for (int a = 0; a < aggregations.size(); a++) {
			final String measure = aggregations.get(a).getAggregatedElement().getName();
			final int column = store.getMeasureColumnIndex(measure);
			if (column < 0) {
				throw new IxdaRoRuntimeException("The aggregate store has no column for " + measure);
			}
			bindings.add(store.bindAggregates(aggregatedValues.get(a), column));
		}
		return bindings;
	}

	private AggregateQueryResult getResult(final int partitionId) {
		return this.resultsByPartition.computeIfAbsent(
				partitionId,
				p -> ResultToPointAggregateStoreConversionUtil.createNewAggregateQueryResult(
						this.resultModel, this.chunkSize, this.sizeTrackerSupplier));
	}

	/**
	 * @return the results built so far, by partition
	 */
	public Map<Integer, AggregateQueryResult> getResultsByPartition() {
		return this.resultsByPartition;
	}

	/** Reads buffered values. */
	private static final class ObjectArrayReader implements IArrayReader {

		private final Object[] values;

		private ObjectArrayReader(final Object[] values) {
			this.values = values;
		}

		@Override
		public boolean isNull(final int position) {
			return this.values[position] == null;
		}

		@Override
		public Object read(final int position) {
			return this.values[position];
		}

		@Override
		public boolean readBoolean(final int position) {
			return (Boolean) this.values[position];
		}

		@Override
		public int readInt(final int position) {
			return ((Number) this.values[position]).intValue();
		}

		@Override
		public long readLong(final int position) {
			return ((Number) this.values[position]).longValue();
		}

		@Override
		public double readDouble(final int position) {
			return ((Number) this.values[position]).doubleValue();
		}

		@Override
		public float readFloat(final int position) {
			return ((Number) this.values[position]).floatValue();
		}
	}
}
