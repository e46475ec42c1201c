package com.syvirel.biz.pivot.cellset.impl;

import com.ixdaro.column.ChunkedColumnWithAggregation;
import com.selsaren.agg.IHistory;
import com.selsaren.agg.impl.CopyFunction;
import com.selsaren.column.IColumn;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.IAggregateStoreBinding;
import com.selsaren.pivot.agg.impl.EmptyAggregateStore;
import com.selsaren.store.Types;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IBufferedCellSetWriter;
import com.syvirel.biz.pivot.cellset.ICellProcedure;
import com.syvirel.biz.pivot.cellset.IDirectCellSetWriter;
import com.syvirel.biz.pivot.cellset.IScopedCellSet;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;
import com.syvirel.biz.pivot.impl.LocationSet;
import com.syvirel.biz.pivot.impl.LocationUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The cell set of a query: each location has a row, the aggregated measures of the rows are kept
 * in an {@link IAggregateStore} and the other measures in auxiliary columns. It is filled through
 * its {@link #createDirectCellSetWriter(ILocation, IAggregateStore) direct} and
 * {@link #createBufferedCellSetWriter(ILocation, String) buffered} writers.
 */
public class ScopedCellSet extends AbstractCellSet implements IScopedCellSet {

	/** Chunk size of the auxiliary columns. */
	protected static final int AUXILIARY_CHUNK_SIZE = 64;

	/** The measures of a partial cell set, those it was asked for; {@code null}: those of its stores. */
	protected Collection<String> partialMeasures;

	/**
	 * Creates an empty cell set, which takes the aggregates of the first store written into it.
	 */
	public ScopedCellSet() {
		this(EmptyAggregateStore.INSTANCE);
	}

	/**
	 * Creates an empty cell set over an aggregate store.
	 *
	 * @param aggregates the store receiving the aggregates
	 */
	public ScopedCellSet(final IAggregateStore aggregates) {
		super(aggregates);
	}

	/**
	 * Makes the aggregates of this cell set hold the measures of a store, keeping its rows.
	 */
	protected synchronized void ensureMeasures(final IAggregateStore chunk) {
		final Set<String> measures = this.aggregates.getAvailableMeasures();
		if (this.aggregates.getColumnCount() <= 1 && this.locations.size() == 0) {
			this.aggregates = chunk.spawn(true);
		} else if (!measures.containsAll(chunk.getAvailableMeasures())) {
			final Set<String> all = new LinkedHashSet<>(measures);
			all.addAll(chunk.getAvailableMeasures());
			this.aggregates = this.aggregates.combineWith(new IAggregateStore[] { chunk }, new int[][] { new int[0] },
					new ArrayList<>(all), this.aggregates.capacity(), false);
		}
	}

	@Override
	public IDirectCellSetWriter createDirectCellSetWriter(final ILocation initialValue, final IAggregateStore chunk) {
		ensureMeasures(chunk);
		final IAggregateStore[] target = { this.aggregates };
		final IAggregateStoreBinding[] binding = { target[0].partialBindAggregates(chunk, true) };
		return (location, cellId) -> {
			synchronized (ScopedCellSet.this) {
				if (target[0] != this.aggregates) {
					target[0] = this.aggregates;
					binding[0] = target[0].partialBindAggregates(chunk, true);
				}
				final int row = this.locations.map(location);
				target[0].ensureCapacity(row + 1);
				binding[0].copy(cellId, row);
			}
		};
	}

	/**
	 * Same as {@link #createDirectCellSetWriter(ILocation, IAggregateStore)}: the store may hold only
	 * some of the measures of this cell set.
	 *
	 * @param initialValue the scope of the written locations
	 * @param chunk the aggregates to copy
	 * @return the writer
	 */
	public IDirectCellSetWriter createDirectPartialCellSetWriter(final ILocation initialValue, final IAggregateStore chunk) {
		return createDirectCellSetWriter(initialValue, chunk);
	}

	/**
	 * The values are kept until {@link IBufferedCellSetWriter#flush() flushed} into the auxiliary
	 * column of the measure; an aggregate written as its {@link IHistory history} is kept as its
	 * content.
	 */
	@Override
	public IBufferedCellSetWriter createBufferedCellSetWriter(final ILocation initialValue, final String measureName) {
		return new IBufferedCellSetWriter() {

			private final List<ILocation> bufferedLocations = new ArrayList<>();
			private final List<Object> bufferedValues = new ArrayList<>();

			@Override
			public void write(final ILocation location, final Object value) {
				bufferedLocations.add(location);
				bufferedValues.add(value instanceof IHistory ? ((IHistory) value).getContent() : value);
			}

			@Override
			public void flush() {
				synchronized (ScopedCellSet.this) {
					final IColumn<?> column = auxiliaryAggregates.computeIfAbsent(measureName,
							m -> new ChunkedColumnWithAggregation<>(CopyFunction.createAggregation(Types.TYPE_OBJECT),
									AUXILIARY_CHUNK_SIZE, true, null));
					for (int i = 0; i < bufferedLocations.size(); i++) {
						final int row = locations.map(bufferedLocations.get(i));
						column.ensureCapacity(row + 1);
						column.write(row, bufferedValues.get(i));
					}
				}
				bufferedLocations.clear();
				bufferedValues.clear();
			}
		};
	}

	/**
	 * @return whether a location is in one of the scopes
	 */
	protected static boolean isInScopes(final Collection<ILocation> scopes, final ILocation location) {
		for (final ILocation scope : scopes) {
			if (scope.equals(location) || LocationUtil.belongsToScope(scope, location)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the cells of the given measures whose locations are in the given scopes.
	 */
	@Override
	public ScopedCellSet getPartialCellSet(final Collection<ILocation> scope, final Collection<String> measures) {
		return copyInto(new ScopedCellSet(), scope, measures);
	}

	/**
	 * Copies the cells of the given measures whose locations are in the given scopes into a cell
	 * set, whose measures are the given ones.
	 */
	protected synchronized <C extends ScopedCellSet> C copyInto(final C result, final Collection<ILocation> scope,
			final Collection<String> measures) {
		result.partialMeasures = new LinkedHashSet<>(measures);
		final List<String> stored = new ArrayList<>();
		final List<String> auxiliary = new ArrayList<>();
		for (final String measure : measures) {
			if (this.aggregates.getMeasureColumnIndex(measure) >= 0) {
				stored.add(measure);
			} else if (this.auxiliaryAggregates.containsKey(measure)) {
				auxiliary.add(measure);
			}
		}
		final IDirectCellSetWriter writer = stored.isEmpty() ? null
				: result.createDirectCellSetWriter(null, this.aggregates.filterByName(stored));
		final List<IBufferedCellSetWriter> auxiliaryWriters = new ArrayList<>();
		for (final String measure : auxiliary) {
			auxiliaryWriters.add(result.createBufferedCellSetWriter(null, measure));
		}
		final int size = this.locations.size();
		for (int row = 0; row < size; row++) {
			final ILocation location = this.locations.read(row);
			if (!isInScopes(scope, location)) {
				continue;
			}
			if (writer != null && row < this.aggregates.capacity() && this.aggregates.count(row) > 0) {
				writer.write(location, row);
			}
			for (int m = 0; m < auxiliary.size(); m++) {
				final Object value = readAggregate(row, auxiliary.get(m));
				if (value != null) {
					auxiliaryWriters.get(m).write(location, value);
				}
			}
		}
		auxiliaryWriters.forEach(IBufferedCellSetWriter::flush);
		return result;
	}

	@Override
	public void forEachLocation(final ILocationProcedure visitor, final ILocation scope) {
		final int size = this.locations.size();
		for (int row = 0; row < size; row++) {
			final ILocation location = this.locations.read(row);
			if (isInScopes(List.of(scope), location) && !visitor.execute(location, row)) {
				return;
			}
		}
	}

	@Override
	public int getLocationCount(final ILocation scope) {
		int count = 0;
		final int size = this.locations.size();
		for (int row = 0; row < size; row++) {
			if (isInScopes(List.of(scope), this.locations.read(row))) {
				count++;
			}
		}
		return count;
	}

	@Override
	public void forEachCell(final ICellProcedure visitor, final String... measures) {
		final String[] selected = measures == null || measures.length == 0 ? availableMeasures() : measures;
		final int size = this.locations.size();
		for (int row = 0; row < size; row++) {
			for (final String measure : selected) {
				final Object value = readAggregate(row, measure);
				if (value != null && !visitor.execute(this.locations.read(row), measure, value)) {
					return;
				}
			}
		}
	}

	@Override
	public String[] availableMeasures() {
		return this.partialMeasures == null ? super.availableMeasures() : this.partialMeasures.toArray(new String[0]);
	}

	@Override
	public boolean isEmpty() {
		return this.locations.size() == 0;
	}

	@Override
	public Set<ILocation> getLocations() {
		final Set<ILocation> result = new LocationSet();
		forEachLocation((location, row) -> result.add(location));
		return result;
	}

	@Override
	public Object getCellValue(final ILocation location, final String measure) {
		return readAggregate(getRowId(location), measure);
	}

	@Override
	public Object getCellValue(final int rowId, final String measureName) {
		return readAggregate(rowId, measureName);
	}

	@Override
	public ILocation getLocation(final int rowId) {
		return rowId < 0 || rowId >= this.locations.size() ? null : this.locations.read(rowId);
	}

	@Override
	public int getRowId(final ILocation location) {
		return this.locations.getPosition(location);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + this.locations.size() + " locations, measures " + String.join(",", availableMeasures()) + "]";
	}

}
