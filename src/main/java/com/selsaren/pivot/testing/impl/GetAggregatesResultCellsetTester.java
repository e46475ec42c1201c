/*
 * Asserts on a whole GetAggregatesQuery cellset by walking the wrapped cellset with forEachCell
 * callbacks. Counting, value matching and coordinate search visit cells in turn, while the
 * single-cell lookups return a CellByCoordinatesTester given the current delta for further checks.
 * hasValues matches expected values to cells as a multiset, numbers within delta of the nearest
 * cell value.
 */
package com.selsaren.pivot.testing.impl;

import com.selsaren.pivot.testing.ICellSetTester;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

public class GetAggregatesResultCellsetTester implements ICellSetTester {
	public static final String UNEXPECTED_SUCCESS_ERROR_MESSAGE = "Query should have failed but did not.";

	public final GetAggregatesResultCellset target;

	/**
	 * Default numeric tolerance; withDelta replaces it, and later cell testers and builders
	 * receive the current value.
	 */
	protected double delta = 1E-3;

	public GetAggregatesResultCellsetTester(
			GetAggregatesResultCellset aggregatesResultCellset) {
		this.target = aggregatesResultCellset;
	}

	@Override
	public int getCellsCount() {
		// The lambda can't assign a local, so an AtomicInteger holds the count; returning true
		// keeps the iteration going over every cell.
		final AtomicInteger count = new AtomicInteger(0);
		this.target.underlying.forEachCell((location, measure, value) -> {
			count.incrementAndGet();
			return true;
		});
		return count.get();
	}

	@Override
	public ICellTester hasOnlyOneCell() {
		// The count check guarantees the callback below runs, so testerRef is set before it is
		// read.
		this.hasCellCountOf(1);
		final AtomicReference<ICellTester> testerRef = new AtomicReference<>();
		this.target.underlying.forEachCell((location, measure, value) -> {
			testerRef.set(new CellByCoordinatesTester(this.target, location, measure, value));
			return false; // Don't need to keep on searching all cells once we've found one (supposedly unique).
		});
		final ICellTester tester = testerRef.get();
		// The new tester has its own default delta, so the current one is copied onto it.
		tester.withDelta(this.delta);
		return tester;
	}

	@Override
	public ICellTester hasOnlyOneCellHavingInItsCoordinates(Object expectedCoordinate) {
		final AtomicReference<ILocation> foundLocation = new AtomicReference<>(null);
		final AtomicReference<String> foundMeasure = new AtomicReference<>(null);
		final AtomicReference<Object> foundValue = new AtomicReference<>(null);

		this.target.underlying.forEachCell((location, measure, value) -> {
			// Scans every level of every hierarchy. The first match in a cell ends that cell's
			// scan, and returning true moves on to later cells, so a second matching cell raises
			// the duplicate error.
			for(int hierarchyIndex = 0; hierarchyIndex < location.getHierarchyCount(); hierarchyIndex++) {
				final int maxLevelDepth = location.getLevelDepth(hierarchyIndex);
				for(int levelIndex = 0; levelIndex < maxLevelDepth; levelIndex++) {
					final Object coordinate = location.getCoordinate(hierarchyIndex, levelIndex);
					if(Objects.equals(coordinate, expectedCoordinate)) {
						// only one cell may contain the coordinate
						if(foundLocation.get() != null) {
							throw new AssertionError(
									this.target.getOrigin()
											+ " has multiple cells containing the coordinate "
											+ expectedCoordinate
											+ ", it should have only one. The CellSet is "
											+ this.target.toString()
											+ ".");
						}
						foundLocation.set(location);
						foundMeasure.set(measure);
						foundValue.set(value);
						return true;
					}
				}
			}

			return true;
		});

		// No cell matched; both this case and the duplicate case report the whole cellset.
		if(foundLocation.get() == null) {
			throw new AssertionError(
					this.target.getOrigin()
							+ " has no cell containing the coordinate "
							+ expectedCoordinate
							+ ", it should have one. The CellSet is "
							+ this.target.toString()
							+ ".");
		}

		final CellByCoordinatesTester tester =
				new CellByCoordinatesTester(this.target, foundLocation.get(), foundMeasure.get(), foundValue.get());
		tester.withDelta(this.delta);
		return tester;
	}

	@Override
	public ICellByCoordinatesTesterBuilder hasOnlyOneCellWith() {
		// The builder receives the target and the current delta rather than this tester.
		return new SimpleCellByCoordinatesTesterBuilder(this.target, this.delta);
	}

	@Override
	public ICellSetTester hasValues(Object... values) {
		// The count check makes each expected value consume exactly one cell; the map counts cells
		// per value, so expecting 5.0 twice needs two cells near 5.0.
		hasCellCountOf(values.length);
		// TreeMap orders the cell values so ceilingKey and floorKey find the nearest neighbours;
		// cell values and expected values must therefore be mutually comparable.
		final TreeMap<Object, Integer> cellSetMap = new TreeMap<>();
		this.target.underlying.forEachCell((location, measure, value) -> {
			if(cellSetMap.containsKey(value)) {
				cellSetMap.computeIfPresent(value, (cellValue, cellCount) -> cellCount + 1);
			} else {
				cellSetMap.put(value, 1);
			}
			return true;
		});
		for(Object value : values) {
			// Strings must match exactly, so a string missing from the map fails at once.
			if(value instanceof String && cellSetMap.get(value) == null) {
				throw new AssertionError(
						"Invalid value. Couldn't find the value "
								+ value
								+ " in CellSet : "
								+ cellSetMap.keySet()
								+ ".");
			}
			final Object closestHigherKey = cellSetMap.ceilingKey(value);
			final Object closestLowerKey = cellSetMap.floorKey(value);
			final Object closestKey;
			//If the value isn't a string then it's a number and we try to find the closest neighbour
			if(!(closestHigherKey instanceof String)) {
				if(closestLowerKey == null) {
					closestKey = closestHigherKey;
				} else if(closestHigherKey == null) {
					closestKey = closestLowerKey;
				} else {
					// Any Number is compared through its double value.
					closestKey = (Math.abs(((Number) closestLowerKey).doubleValue() - ((Number) value).doubleValue())
							< Math.abs(((Number) closestHigherKey).doubleValue() - ((Number) value).doubleValue())) ? closestLowerKey : closestHigherKey;
				}
			} else {
				// A string found in the map is its own ceiling key.
				closestKey = closestHigherKey;
			}
			if(closestKey == null) {
				throw new AssertionError(
						"Invalid value. Couldn't find the value "
								+ value
								+ " in CellSet : "
								+ cellSetMap.keySet()
								+ ".");
			} else if(!(closestKey instanceof String)) {
				if(!(Math.abs(((Number) value).doubleValue() - ((Number) closestKey).doubleValue()) <= delta)) {
					throw new AssertionError(
							"Invalid value. Couldn't find the value "
									+ value
									+ " in CellSet : "
									+ cellSetMap.keySet()
									+ ". No value between ["
									+ value
									+ ","
									+ (((Number) value).doubleValue() + delta)
									+ "].");
				}
			}
			// The matched cell is consumed by decrementing its count or removing the key, so a
			// repeated expected value needs a repeated cell value.
			final int count = cellSetMap.get(closestKey);
			if(count > 1) {
				cellSetMap.replace(closestKey, count - 1);
			} else {
				cellSetMap.remove(closestKey);
			}
		}
		return this;
	}

	@Override
	public ICellSetTester withDelta(double delta) {
		this.delta = delta;
		return this;
	}

	@Override
	public ICellTester hasFailed(Predicate<Exception> exceptionPredicate) {
		// The predicate is never evaluated, since a cellset reaching this tester means the query
		// returned a result.
		throw new AssertionError(UNEXPECTED_SUCCESS_ERROR_MESSAGE);
	}

	@Override
	public String getHumanRepresentationOfCellSet() {
		final StringBuilder sb = new StringBuilder();
		// Builds one line per location: the location, then each measure from availableMeasures
		// with the value from getCellValue, as {measure=value} entries separated by commas.
		this.target.underlying.forEachLocation(new ILocationProcedure() {
			@Override
			public boolean execute(ILocation location, int rowId) {
				sb.append(location);
				String separator = ": ";
						for(String measure : GetAggregatesResultCellsetTester.this.target.underlying.availableMeasures()) {
							final Object value = GetAggregatesResultCellsetTester.this.target.underlying.getCellValue(location, measure);
							sb.append(separator)
									.append("{")
									.append(measure)
									.append("=")
									.append(value)
									.append("}");
							separator = ", ";
						}
				sb.append(System.lineSeparator());
				return true;
			}
		}
		);
		return sb.toString();
	}

	@Override
	public String getCellSetOrigin() {
		return this.target.getOrigin();
	}
}
