package com.syvirel.biz.pivot.cellset.impl;

import com.syvirel.biz.pivot.cellset.IAggregatesLocationResult;
import com.syvirel.biz.pivot.cellset.IIterableAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Objects;
import java.util.Set;

/**
 * A view of a single row of an {@link IIterableAggregatesRetrievalResult}.
 *
 * <p>
 * All method are delegated to the given <code>fullResult</code> but with the row reset to the given <code>rowId</code>.
 *
 */
@SuppressWarnings("WeakerAccess")
public class AggregatesRetrievalRowResult implements IAggregatesLocationResult {

	/** The result on the whole subset. */
	protected final IIterableAggregatesRetrievalResult fullResult;
	/** The row for which to retrieve the value. */
	protected int rowId;

	/**
	 * Constructor.
	 * 
	 * @param fullResult
	 *            the full result on the subset
	 * @param rowId
	 *            row of the contribution
	 */
	public AggregatesRetrievalRowResult(IIterableAggregatesRetrievalResult fullResult, int rowId) {
		// A missing result fails here rather than on the first read.
		this.fullResult = Objects.requireNonNull(fullResult, "No result provided");
		this.rowId = rowId;
	}

	/**
	 * Move to the given row.
	 *
	 * @param rowId
	 *            the row
	 */
	public void moveToRow(int rowId) {
		// Not checked here. An invalid row shows up only when a delegated read uses it.
		this.rowId = rowId;
	}

	@Override
	public IScopeLocation getScope() {
		return this.fullResult.getScope();
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return this.fullResult.getHierarchicalMapping();
	}

	@Override
	public Set<String> getMeasures() {
		return this.fullResult.getMeasures();
	}

	@Override
	public int getMeasureId(String measure) {
		return this.fullResult.getMeasureId(measure);
	}

	@Override
	public int[] getMeasureIds(String... measures) throws IllegalArgumentException {
		return this.fullResult.getMeasureIds(measures);
	}

	@Override
	public void transferValues(int[] measureIds, Object[] measureValues) {
		this.fullResult.transferValues(this.rowId, measureIds, measureValues);
	}

	@Override
	public boolean isNull(int position) {
		return this.fullResult.isNull(this.rowId, position);
	}

	@Override
	public Object read(int position) {
		return this.fullResult.read(this.rowId, position);
	}

	@Override
	public boolean readBoolean(int position) {
		return this.fullResult.readBoolean(this.rowId, position);
	}

	@Override
	public int readInt(int position) {
		return this.fullResult.readInt(this.rowId, position);
	}

	@Override
	public long readLong(int position) {
		return this.fullResult.readLong(this.rowId, position);
	}

	@Override
	public double readDouble(int position) {
		return this.fullResult.readDouble(this.rowId, position);
	}

	@Override
	public float readFloat(int position) {
		return this.fullResult.readFloat(this.rowId, position);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{rowId: " + this.rowId + ", result: " + this.fullResult + '}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Exact class match, so a subclass instance never equals an instance of this class.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		
		final AggregatesRetrievalRowResult that = (AggregatesRetrievalRowResult) o;
		
		// rowId is part of equality and the hash, so moveToRow changes both. Do not move an
		// instance held in a hash-based collection.
		if (this.rowId != that.rowId) {
			return false;
		}
		return this.fullResult.equals(that.fullResult);
	}

	@Override
	public int hashCode() {
		int result = this.fullResult.hashCode();
		// fullResult hash 7 with rowId 2 gives 31 * 7 + 2 = 219.
		result = 31 * result + this.rowId;
		return result;
	}
}
