package com.selsaren.pivot.testing.impl;

import com.selsaren.pivot.testing.ICellSetTester.ICellByCoordinatesTesterBuilder;
import com.selsaren.pivot.testing.ICellSetTester.ICellTester;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implementation of {@link ICellByCoordinatesTesterBuilder}.
 */
public class SimpleCellByCoordinatesTesterBuilder implements ICellByCoordinatesTesterBuilder {

	/** The cellset result to search for a matching cell */
	protected final GetAggregatesResultCellset aggregatesResultCellset;

	/** The map of coordinates */
	protected final Map<String, Object> coordinates = new LinkedHashMap<>();

	/** The delta for decimal comparison */
	private final double delta;

	/** The name of the tested measure */
	protected String measure;

	/**
	 * Creates a new {@link ICellByCoordinatesTesterBuilder}.
	 *
	 * @param aggregatesResultCellset
	 *            the cellset to run assertion against
	 * @param delta
	 *            the delta used when comparing numbers
	 */
	public SimpleCellByCoordinatesTesterBuilder(GetAggregatesResultCellset aggregatesResultCellset, double delta) {
		this.aggregatesResultCellset = aggregatesResultCellset;
		this.delta = delta;
	}

	@Override
	public SimpleCellByCoordinatesTesterBuilder coordinate(String level, Object coordinate) {
		// Setting the same level again replaces its earlier expectation. Insertion order is kept,
		// and that is the order shown in assertion messages.
		this.coordinates.put(level, coordinate);
		return this;
	}

	@Override
	public SimpleCellByCoordinatesTesterBuilder measure(String measure) {
		this.measure = measure;
		return this;
	}

	/**
	 * @param location
	 *            the location of a cell to evaluate
	 * @return <code>true</code> if the provided location matches all the coordinates belonging to this builder, <code>false</code> otherwise
	 */
	protected boolean isLocationMatchingAllCoordinates(ILocation location) {
		// The count reaches zero only if every coordinate matched, since any mismatch returns
		// early. With no coordinates every location matches.
		int count = this.coordinates.entrySet().size();

		for (final Entry<String, Object> e: this.coordinates.entrySet()) {

			// Level names are resolved through the cellset, so they must be names the cellset
			// knows.
			final ILevelInfo lvl = this.aggregatesResultCellset.getLevelInfo(e.getKey());

			final Object expectedCoordinate = e.getValue();
			// The location's hierarchy index is the hierarchy ordinal minus one, while the level
			// ordinal is used as is.
			final Object coordinate = location.getCoordinate(lvl.getHierarchyInfo().getOrdinal() -1, lvl.getOrdinal());
			// A null expected coordinate matches only a null coordinate.
			if (!Objects.equals(coordinate, expectedCoordinate)) {
				return false;
			} else {
				count -=1;
			}
		}

		// Make sure we have checked all conditions
		return count == 0;
	}

	/**
	 * @param cellMeasure
	 *            a measure associated with a cell to evaluate
	 * @return <code>true</code> if the provided measure matches the one bound to this builder, <code>false</code> otherwise
	 */
	protected boolean isMeasureMatched(String cellMeasure) {
		// With no measure set, cells of every measure qualify.
		return this.measure == null || this.measure.equals(cellMeasure);
	}

	/**
	 * Creates a cell tester using all the coordinates bound to this builder.
	 *
	 * @return the cell tester
	 */
	protected ICellTester getTester() {
		// AtomicReference holders let the lambda below record the match, because it can only
		// capture effectively final locals.
		final AtomicReference<ILocation> foundLocation = new AtomicReference<>(null);
		final AtomicReference<String> foundMeasure = new AtomicReference<>(null);
		final AtomicReference<Object> foundValue = new AtomicReference<>(null);
		final List<CellValue> matchCells = new ArrayList<>();

		this.aggregatesResultCellset.underlying.forEachCell((location, measure, value) -> {
			// Check if this cell is matching the coordinates
			if (this.isLocationMatchingAllCoordinates(location) && this.isMeasureMatched(measure)) {
				// The cell is added before the duplicate check so the message lists both clashing
				// cells. The list never holds more than two.
				matchCells.add(new CellValue(location, value));
				// We must make sure no other cell matches the coordinates
				if (foundLocation.get() != null) {
					// Throwing from the callback ends the scan at the second match.
					throw new AssertionError(this.aggregatesResultCellset.getOrigin() +
							" has multiple cells whose location matching the requested coordinates " + this.coordinates + ", it should have only one. Cells are:" + matchCells);
				}

				foundLocation.set(location);
				foundMeasure.set(measure);
				foundValue.set(value);
			}

			// The callback returns true for every cell, which keeps the scan going so a second
			// match is always detected.
			return true;
		});

		// If no cell matches the coordinates and measure, an AssertionError names both.
		if (foundLocation.get() == null) {
			throw new AssertionError(this.aggregatesResultCellset.getOrigin() +
					" has no cell containing the coordinate(s) " + this.coordinates + " with the measure " + this.measure + ", it should have one.");
		} else {
			final CellByCoordinatesTester tester = new CellByCoordinatesTester(this.aggregatesResultCellset, foundLocation.get(), foundMeasure.get(), foundValue.get());
			tester.withDelta(this.delta);
			return tester;

		}
	}

	// Delegated section

	@Override
	public ICellByCoordinatesTesterBuilder containing(Object expectedValue) {
		// Each delegated call builds a new tester and rescans the whole cellset. Chained checks
		// each repeat the scan and the uniqueness check.
		this.getTester().containing(expectedValue);
		return this;
	}

	@Override
	public ICellByCoordinatesTesterBuilder containingVector(int... value) {
		this.getTester().containingVector(value);
		return this;
	}

	@Override
	public ICellByCoordinatesTesterBuilder containingVector(long... value) {
		this.getTester().containingVector(value);
		return this;
	}

	@Override
	public ICellByCoordinatesTesterBuilder containingVector(float... value) {
		this.getTester().containingVector(value);
		return this;
	}

	@Override
	public ICellByCoordinatesTesterBuilder containingVector(double... value) {
		this.getTester().containingVector(value);
		return this;
	}

	@Override
	public ICellByCoordinatesTesterBuilder containingEmptyVector(int contentType) {
		this.getTester().containingEmptyVector(contentType);
		return this;
	}

	@Override
	public ICellByCoordinatesTesterBuilder containingFormattedValue(String expectedValue) {
		// Only MDX results carry formatted values, so this always throws.
		throw new UnsupportedOperationException("Cell result from a GetAggregatesQuery does not have formatted value. Only MDX queries results do.");
	}

	@Override
	public ICellByCoordinatesTesterBuilder empty() {
		throw new UnsupportedOperationException("Cell result from a GetAggregatesQuery does not contain empty cells. Only MDX queries results do.");
	}

	/**
	 * Retrieve the value of the cell matching the coordinates
	 *
	 * @return the cell value
	 */
	@Override
	public Object getValue() {
		return this.getTester().getValue();
	}

	/**
	 * A location and value pair, kept only to describe matching cells in assertion messages.
	 */
	protected static class CellValue {

		protected ILocation location;
		protected Object value;

		public CellValue(ILocation location, Object value) {
			this.location = location;
			this.value = value;
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append(this.getClass().getSimpleName());
			builder.append(" [location=");
			builder.append(this.location);
			builder.append(", value=");
			builder.append(this.value);
			builder.append("]");
			return builder.toString();
		}

	}

}
